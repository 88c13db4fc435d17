package app.fontprovider

import android.content.Context
import android.os.Handler
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat

/**
 * Requests the normal style (0) without a blocking fetch, and the result is delivered to callback
 * on handler.
 */
internal object FontRequestLoader : FontLoadStrategy {

    override fun load(
        context: Context,
        fontRequest: FontRequest,
        timeout: Int,
        handler: Handler,
        callback: FontsContractCompat.FontRequestCallback
    ) {
        FontsContractCompat.requestFont(
            context,
            fontRequest,
            0,
            false,
            timeout,
            handler,
            callback
        )
    }
}
