/*
 * Hides the soft keyboard through the input method service, using the window token of the given
 * view; a null view does nothing.
 */
package com.melvovio.app.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    fun hide(view: View?) {
        val target = view ?: return
        val manager = target.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(target.windowToken, 0)
    }
}
