package com.melvovio.app.utils

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvovio.app.TCApplication

object ViewUtils {
    /**
     * The app's font: the default family (the app ships no font asset).
     */
    private val appTypeface: Typeface = Typeface.DEFAULT

    @JvmStatic
    fun prepareViews(root: ViewGroup) = applyFonts(root)

    fun prepareLayout(root: ViewGroup) = applyFonts(root)

    fun applyStyle(root: ViewGroup) = applyFonts(root)

    /**
     * Puts the app's font on every TextView of the tree, keeping each view's style (bold, italic).
     */
    fun applyFonts(root: ViewGroup) {
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child is TextView) {
                child.setTypeface(appTypeface, child.typeface?.style ?: Typeface.NORMAL)
            } else if (child is ViewGroup) {
                applyFonts(child)
            }
        }
    }

    fun getTintedDrawable(context: Context?, res: Int, colour: Int): Drawable {
        val drawable = ContextCompat.getDrawable(context!!, res)!!.mutate()
        drawable.setTint(colour)
        return drawable
    }

    fun dpToPx(dp: Int): Int = DisplayUtils.dpToPx(dp.toFloat(), TCApplication.context).toInt()

    fun dp(dp: Int): Int = dpToPx(dp)
}
