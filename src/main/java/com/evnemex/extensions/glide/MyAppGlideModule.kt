/*
 * Sets up the app's Glide registry so that an ImageSource can be fetched as an InputStream and
 * then decoded into a Bitmap. It also adds a Bitmap encoder, which Glide uses to write Bitmaps to
 * its disk cache. Every registration uses append, so these components rank after Glide's defaults
 * for the same types.
 */
package com.evnemex.extensions.glide

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import app.secure.ImageSource
import imageloading.ImageSourceBitmapDecoder
import imageloading.ImageSourceLoaderFactory
import java.io.InputStream

/**
 * The generated Glide entry class is named ImageLoader.
 */
@GlideModule(glideName = "ImageLoader")
class MyAppGlideModule : AppGlideModule() {

    /**
     * Returning false stops Glide from scanning the manifest for modules.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(ImageSource::class.java, InputStream::class.java, ImageSourceLoaderFactory())

        // зарегистрировать кодировщик с помощью конструктора
        registry.append(Bitmap::class.java, BitmapEncoder())
        registry.append("Bitmap", InputStream::class.java, Bitmap::class.java,
            ImageSourceBitmapDecoder(glide)
        )
    }
}
