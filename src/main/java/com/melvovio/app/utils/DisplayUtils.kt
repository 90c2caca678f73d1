/*
 * Converts a dp length to pixels with the given context's display density.
 */
package com.melvovio.app.utils

import android.content.Context
import android.util.TypedValue

object DisplayUtils {
    fun dpToPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
