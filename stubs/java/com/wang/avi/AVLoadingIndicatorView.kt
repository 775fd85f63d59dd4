// Stand-in for com.wang.avi's AVLoadingIndicatorView (the library is not served here).
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * A spinning indeterminate progress view that show() and hide() make visible and gone.
 */
class AVLoadingIndicatorView(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {

    init {
        isIndeterminate = true
    }

    fun show() {
        // Immediate, unlike the library's show(), which can delay.
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
