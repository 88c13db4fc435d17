package app.fontprovider

import android.content.Context
import android.os.Handler
import fontcontract.FontContract
import fontcontract.FontQuery

/**
 * Defines how a font query is issued; implementations report back through callback.
 */
interface FontLoadStrategy {
    fun load(
        context: Context,
        fontRequest: FontQuery,
        timeout: Int,
        handler: Handler,
        callback: FontContract.RequestCallback
    )
}
