package app.fontprovider

import android.content.Context
import android.os.Handler
import fontcontract.FontContract
import fontcontract.FontQuery

/**
 * Passes false and 0 for the two extra request arguments, and the result is delivered to callback
 * on handler.
 */
internal object FontRequestLoader : FontLoadStrategy {

    override fun load(
        context: Context,
        fontRequest: FontQuery,
        timeout: Int,
        handler: Handler,
        callback: FontContract.RequestCallback
    ) {
        FontContract.request(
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
