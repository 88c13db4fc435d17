package utils

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

/**
 * Common set-up of a small fixed list: fixed size, no change blink, and the given number of
 * off-screen views kept ready.
 */
object RecyclerUtils {
    @JvmStatic
    fun setup(recyclerView: RecyclerView, cacheSize: Int) {
        recyclerView.setHasFixedSize(true)
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        recyclerView.setItemViewCacheSize(cacheSize)
    }
}
