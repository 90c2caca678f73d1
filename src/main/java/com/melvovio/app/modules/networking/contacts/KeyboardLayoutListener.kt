/*
 * Hides the contact photo while the soft keyboard covers a large part of the screen and shows it
 * again when the keyboard closes. On every global layout pass it compares the root view's height
 * with the bottom of the visible window frame. Visibility changes only when it differs from the
 * target state.
 */
package com.melvovio.app.modules.networking.contacts

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.aventri.climateworks300001428.R
import com.melvovio.app.utils.ViewVisibility

internal class KeyboardLayoutListener(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val visibleFrame = Rect()
        view.getWindowVisibleDisplayFrame(visibleFrame)

        val rootView = view.rootView
        // For example, root height 2000 with a visible bottom of 1200 gives 800, which is above
        // the 300 threshold, so the photo is hidden; a bottom of 1950 gives 50, so the photo is
        // shown.
        val heightDiff = (rootView.height - visibleFrame.bottom).toDouble()

        // A covered area above 15% of the screen height means the soft keyboard is showing
        val heightThreshold = rootView.height * 0.15

        if (heightDiff > heightThreshold) {
            if (view.findViewById<ImageView>(R.id.contactImageView).visibility != ImageView.GONE) {
                ViewVisibility.hide(view.findViewById<ImageView>(R.id.contactImageView))
            }
        }
        else {
            if (view.findViewById<ImageView>(R.id.contactImageView).visibility != ImageView.VISIBLE) {
                ViewVisibility.show(view.findViewById<ImageView>(R.id.contactImageView))

            }
        }
    }
}
