package com.melvovio.app.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat

fun dpToPx(dp: Int): Int = ViewUtils.dpToPx(dp)

/**
 * Inflates [res] with the layout params of [parent], without attaching it.
 */
fun Context.inflate(res: Int, parent: ViewGroup?): View = LayoutInflater.from(this).inflate(res, parent, false)

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.gone() = hide()

/**
 * Lets the window insets (status and navigation bars) pad this view.
 */
fun ViewGroup.applyInsets() {
    fitsSystemWindows = true
    ViewCompat.requestApplyInsets(this)
}
