/*
 * Hides a flexbox automatically when none of its children are shown, by deriving the visibility it
 * reports from its children.
 */
package de.melvivik.profilePictureCopier.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.annotation.Keep
import androidx.core.view.iterator

import com.google.android.flexbox.FlexboxLayout

/**
 * This FlexboxLayout is a special version that changes its visibility based on its children.
 */
@Keep
class VisibilityControlledByChildrenFlexboxLayout : FlexboxLayout {
    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    
    /**
     * Returns GONE when there are no children or all are GONE; otherwise returns the layout's own
     * flag, so an INVISIBLE parent stays INVISIBLE.
     */
    override fun getVisibility(): Int {
        var visibility = View.GONE
        for (child in this) {
            if (child.visibility != View.GONE) {
                visibility = super.getVisibility()
                break
            }
        }
        return visibility
    }
}
