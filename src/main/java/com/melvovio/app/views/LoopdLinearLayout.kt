/*
 * A plain LinearLayout that can be built from code or from XML attributes.
 */
package com.melvovio.app.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class LoopdLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs)
