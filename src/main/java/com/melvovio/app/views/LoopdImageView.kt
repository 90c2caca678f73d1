/*
 * A plain AppCompatImageView that can be built from code or inflated with XML attributes.
 */
package com.melvovio.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class LoopdImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)
