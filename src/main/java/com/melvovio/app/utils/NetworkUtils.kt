/*
 * Reports whether the active network is connected, read through the application context; with no
 * active network the answer is false.
 */
package com.melvovio.app.utils

import android.content.Context
import android.net.ConnectivityManager
import com.melvovio.app.TCApplication

object NetworkUtils {
    fun isConnected(): Boolean {
        val manager = TCApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
