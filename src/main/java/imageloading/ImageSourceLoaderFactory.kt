/*
 * Connects ImageSource models to Glide. build returns a loader that accepts every ImageSource and
 * wraps it in a fetcher. The fetcher opens the source's stream in loadData and closes it in
 * cleanup.
 */
package imageloading

import app.secure.ImageSource
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream

/**
 * Lets Glide load an encrypted vault file: the ImageSource is its own cache key and the data is
 * its decrypting stream.
 */
class ImageSourceLoaderFactory : ModelLoaderFactory<ImageSource, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ImageSource, InputStream> =
        object : ModelLoader<ImageSource, InputStream> {
            // With the model as its own key, Glide's caches match requests through ImageSource's
            // equals and hashCode; width, height and options play no part.
            override fun buildLoadData(model: ImageSource, width: Int, height: Int, options: Options) =
                ModelLoader.LoadData(model, ImageSourceFetcher(model))

            override fun handles(model: ImageSource) = true
        }

    override fun teardown() {}

    private class ImageSourceFetcher(private val source: ImageSource) : DataFetcher<InputStream> {
        private var stream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                // Any exception while opening is passed to onLoadFailed instead of being thrown.
                stream = source.openStream()
                callback.onDataReady(stream)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            // Glide calls this once the data is used or the load fails; a close error is swallowed
            // because the load is already over.
            try { stream?.close() } catch (_: Exception) {}
        }

        /**
         * There is nothing to interrupt, because the stream is opened synchronously inside
         * loadData.
         */
        override fun cancel() {}

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
