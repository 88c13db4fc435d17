/*
 * Builds a Handler for a looper, using an asynchronous handler from Android P onward, whose
 * messages are not held back by synchronization barriers.
 */
package app.fontprovider

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi

object HandlerFactory {

    fun createHandler(looper: Looper): Handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        AsyncHandlerFactory.createAsyncHandler(looper)
    } else {
        Handler(looper)
    }

    @RequiresApi(Build.VERSION_CODES.P)
    object AsyncHandlerFactory {
        fun createAsyncHandler(looper: Looper): Handler = Handler.createAsync(looper)
    }
}
