/*
 * Pluggable way to request a font, with the result delivered through a callback on a given
 * handler.
 */
package app.fontprovider

import android.content.Context
import android.os.Handler
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat

interface FontLoadStrategy {
    fun load(
        context: Context,
        fontRequest: FontRequest,
        timeout: Int,
        handler: Handler,
        callback: FontsContractCompat.FontRequestCallback
    )
}
