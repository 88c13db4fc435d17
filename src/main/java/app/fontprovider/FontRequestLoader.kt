package app.fontprovider

import android.content.Context
import android.os.Handler
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat

/**
 * Passes false and 0 for the two extra request arguments, and the result is delivered to callback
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
            timeout,
            false,
            0,
            handler,
            callback
        )
    }
}
