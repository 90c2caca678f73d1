/*
 * Null-tolerant visibility setters: hide uses GONE, which frees the view's layout space, while
 * makeInvisible and invisible keep that space.
 */
package com.melvovio.app.utils

import android.view.View

object ViewVisibility {
    fun hide(view: View?) {
        view?.hide()
    }

    fun show(view: View?) {
        view?.show()
    }

    fun makeInvisible(view: View?) {
        view?.visibility = View.INVISIBLE
    }

    fun invisible(view: View?) = makeInvisible(view)
}
