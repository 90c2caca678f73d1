/*
 * Stores the application context in the companion field, then starts appearance setup with the app
 * id string and the current event id.
 */
package com.melvovio.app

import android.app.Application
import android.content.Context
import com.aventri.climateworks300001428.R
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.appearance.AppearanceManager

class TCApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        // An absent event id is passed as an empty string.
        AppearanceManager.initAppearance(getString(R.string.app_id), Event.getInstance().eventId ?: "")
    }

    companion object {
        lateinit var context: Context
    }
}
