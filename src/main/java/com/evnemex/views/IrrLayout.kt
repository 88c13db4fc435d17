package com.evnemex.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Container of the gallery's import-and-sync area (the gallery screen only keeps a reference).
 */
class IrrLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
