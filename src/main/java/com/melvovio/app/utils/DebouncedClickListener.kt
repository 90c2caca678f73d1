/*
 * Forwards a click to onSingleClick only when minimumIntervalMs has passed since the last
 * forwarded click.
 */
package com.melvovio.app.utils

import android.os.SystemClock
import android.view.View

/**
 * Drops clicks that come within [minimumIntervalMs] of the last accepted one.
 */
abstract class DebouncedClickListener(private val minimumIntervalMs: Long) : View.OnClickListener {
    private var lastClickTime: Long? = null

    abstract fun onSingleClick(clicked: View?)

    override fun onClick(clicked: View?) {
        val now = SystemClock.uptimeMillis()
        val last = lastClickTime
        // The first click always passes. With 500 ms and a pass at 1000, a click at 1300 is
        // dropped without moving the mark, so a click at 1500 passes.
        if (last != null && now - last < minimumIntervalMs) return
        lastClickTime = now
        onSingleClick(clicked)
    }
}
