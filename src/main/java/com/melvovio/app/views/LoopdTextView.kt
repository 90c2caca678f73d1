/*
 * A text view that adds nothing to AppCompatTextView; @JvmOverloads gives it the one- and
 * two-argument constructors that layout inflation calls.
 */
package com.melvovio.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class LoopdTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
