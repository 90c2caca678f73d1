/*
 * A plain AppCompatEditText that can be built from code or inflated with XML attributes.
 */
package com.melvovio.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class LoopdEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs)
