// Stand-in for com.vlonjatg.progressactivity's ProgressConstraintLayout (the library is not served here).
package com.vlonjatg.progressactivity

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A ConstraintLayout around content that can swap the content for an empty or error state: an
 * icon, a title and a description, centred. showContent brings the content back.
 */
class ProgressConstraintLayout(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    private val savedVisibility = HashMap<View, Int>()
    private val stateIconView = ImageView(context)
    private val stateTitleView = TextView(context).apply {
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
    }
    private val stateDescriptionView = TextView(context).apply {
        textSize = 14f
        setTextColor(Color.GRAY)
        gravity = Gravity.CENTER
    }
    private val stateView = LinearLayout(context).apply {
        id = View.generateViewId()
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = (24 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(stateIconView)
        addView(stateTitleView)
        addView(stateDescriptionView)
    }

    fun showContent() {
        if (stateView.parent == null) return
        removeView(stateView)
        for ((child, visibility) in savedVisibility) child.visibility = visibility
        savedVisibility.clear()
    }

    fun showEmpty(iconRes: Int, title: String?, description: String?) {
        stateIconView.setImageResource(iconRes)
        stateIconView.visibility = View.VISIBLE
        showState(title, description)
    }

    fun showError(title: String?, description: String?) {
        stateIconView.visibility = View.GONE
        showState(title, description)
    }

    private fun showState(title: String?, description: String?) {
        stateTitleView.text = title
        stateTitleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        stateDescriptionView.text = description
        if (stateView.parent == null) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                savedVisibility[child] = child.visibility
                child.visibility = View.GONE
            }
            val params = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            addView(stateView, params)
        }
    }
}
