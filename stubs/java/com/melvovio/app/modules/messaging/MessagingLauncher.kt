// Stand-in for the messaging module, which is outside this code: starts its screen with an intent
// carrying the contact id.
package com.melvovio.app.modules.messaging

import android.app.Activity
import android.content.Intent
import android.os.Bundle

object MessagingLauncher {

    fun start(activity: Activity, contactId: String, moduleData: Bundle?, text: String?) {
        val intent = Intent("com.melvovio.app.action.MESSAGING")
        moduleData?.let { intent.putExtras(it) }
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        intent.putExtra("contactId", contactId)
        activity.startActivity(intent)
    }
}
