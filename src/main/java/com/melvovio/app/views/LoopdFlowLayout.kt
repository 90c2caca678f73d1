/*
 * Measures each shown child, then runs one placement pass, flow, in two places: onMeasure gathers
 * the right and bottom edges to size itself, and onLayout positions each child with padding added.
 * Children and rows are separated by a 4 dp gap, and children must carry MarginLayoutParams.
 */
package com.melvovio.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/** Lays its children out left to right in rows that wrap; children past [setMaxRows] rows are not shown. */
class LoopdFlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    /**
     * Int.MAX_VALUE means no row limit; setMaxRows asks for a new layout with the new limit.
     */
    private var maxRows = Int.MAX_VALUE
    /**
     * The gap in pixels, for example 8 at density 2.0, is added after every child and below every
     * row.
     */
    private val spacing = (4 * resources.displayMetrics.density).toInt()

    fun setMaxRows(rows: Int) {
        maxRows = rows
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
        // An UNSPECIFIED width never wraps, so all children form one row.
        val available = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var width = 0
        var height = 0
        flow(available) { child, left, top ->
            val lp = child.layoutParams as MarginLayoutParams
            width = maxOf(width, left + child.measuredWidth + lp.rightMargin)
            height = maxOf(height, top + child.measuredHeight + lp.bottomMargin)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children that flow never places, the gone ones and those past maxRows, keep this empty
        // frame and so show nothing.
        for (i in 0 until childCount) getChildAt(i).layout(0, 0, 0, 0)
        flow(r - l - paddingLeft - paddingRight) { child, left, top ->
            val x = paddingLeft + left
            val y = paddingTop + top
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }

    /** Hands each shown child its left/top (margins included, padding not) within [available] width. */
    private inline fun flow(available: Int, place: (View, Int, Int) -> Unit) {
        var x = 0
        var y = 0
        var rowHeight = 0
        var row = 1
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = lp.leftMargin + child.measuredWidth + lp.rightMargin
            // The x > 0 test keeps a row's first child even when it is wider than available. With
            // available 100, a gap of 8 and children 60 and 50 wide with no margins, the second
            // child would start at 68. Since 118 > 100, it moves to a new row at y = first row
            // height + 8.
            if (x > 0 && x + w > available) {
                row++
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            // The first child of row maxRows + 1 ends the pass, leaving it and all later children
            // unplaced.
            if (row > maxRows) return
            place(child, x + lp.leftMargin, y + lp.topMargin)
            x += w + spacing
            rowHeight = maxOf(rowHeight, lp.topMargin + child.measuredHeight + lp.bottomMargin)
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    /**
     * Returning false makes addView convert other params through generateLayoutParams(p), so the
     * casts in flow succeed.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
