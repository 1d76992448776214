/*
 * Acts as an invisible, zero-size view that controls a group of other views. The ids named in its
 * groupChildren attribute are resolved at construction. Every later setVisibility call is passed
 * on to those views, while this view itself stays GONE.
 */
package de.melvivik.profilePictureCopier.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

import de.melvivik.profilepicureextractor.R

/**
 * A visibility controller for groups of elements.
 */
class GroupVisibility(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    
    private val childrenIds: MutableList<Int> = mutableListOf()
    
    init {
        // read custom attributes
        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.GroupVisibility)
            
            for (i in 0 until arr.indexCount) {
                val attribute = arr.getIndex(i)
                
                when (attribute) {
                    // Attribute can be string of ids
                    R.styleable.GroupVisibility_groupChildren -> {
                        val fields = R.id::class.java.fields.associateBy { it.name }
                        // Whitespace is stripped before splitting, so "title, icon" yields title
                        // and icon; names with no matching R.id field are skipped.
                        val names = arr.getString(attribute)?.replace("\\s".toRegex(), "")?.split(",") ?: continue
                        for (name in names) {
                            fields[name]?.let { childrenIds.add(it.getInt(null)) }
                        }
                    }
                }
            }
            arr.recycle()
        }
        
        super.setVisibility(GONE)
    }
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(0, 0)
    }
    
    override fun setVisibility(visibility: Int) {
        super.setVisibility(View.GONE)
        for (id in childrenIds) {
            // Searches from the root view, so grouped views may sit anywhere in the hierarchy;
            // views not found are skipped.
            val child = rootView.findViewById<View>(id) ?: continue
            child.visibility = visibility
        }
    }
    
}
