package imageloading

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import java.io.InputStream

/**
 * Decodes the decrypted stream of a vault photo into a Bitmap, pooled in Glide's bitmap pool.
 */
class ImageSourceBitmapDecoder(private val glide: Glide) : ResourceDecoder<InputStream, Bitmap> {
    override fun handles(source: InputStream, options: Options) = true

    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<Bitmap>? {
        val bitmap = BitmapFactory.decodeStream(source) ?: return null
        return BitmapResource.obtain(bitmap, glide.bitmapPool)
    }
}
