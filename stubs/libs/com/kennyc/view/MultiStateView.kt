// Stand-in for com.kennyc.view.MultiStateView: that library is not served here. A FrameLayout whose
// single XML child is the content view; it builds its own loading (ProgressBar), empty and error
// (TextView) views and shows exactly the one for the current viewState. It reads no XML attributes.
package com.kennyc.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

class MultiStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var contentView: View? = null
    private val loadingView = ProgressBar(context)
    private val emptyView = messageView("Nothing to show")
    private val errorView = messageView("Something went wrong")

    /** One of the VIEW_STATE_ constants. */
    var viewState: Int = VIEW_STATE_CONTENT
        @JvmName("assignViewState")
        set(value) {
            require(value in VIEW_STATE_CONTENT..VIEW_STATE_LOADING) { "Unknown view state $value" }
            field = value
            showState()
        }

    fun setViewState(state: Int) {
        viewState = state
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // With no XML child, this stub just has no content view, while the library throws
        // IllegalArgumentException when no content view is defined.
        contentView = if (childCount > 0) getChildAt(0) else null
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
        addView(emptyView)
        addView(errorView)
        showState()
    }

    private fun messageView(text: String): TextView {
        val view = TextView(context)
        view.text = text
        view.gravity = Gravity.CENTER
        view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        return view
    }

    private fun showState() {
        contentView?.visibility = visibleIf(VIEW_STATE_CONTENT)
        loadingView.visibility = visibleIf(VIEW_STATE_LOADING)
        emptyView.visibility = visibleIf(VIEW_STATE_EMPTY)
        errorView.visibility = visibleIf(VIEW_STATE_ERROR)
    }

    private fun visibleIf(state: Int) = if (viewState == state) View.VISIBLE else View.GONE

    companion object {
        const val VIEW_STATE_CONTENT = 0
        const val VIEW_STATE_ERROR = 1
        const val VIEW_STATE_EMPTY = 2
        const val VIEW_STATE_LOADING = 3
    }
}
