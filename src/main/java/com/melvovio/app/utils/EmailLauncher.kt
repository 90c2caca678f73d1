/*
 * Starts a mail composer through a mailto: SENDTO intent; a null address leaves the recipient
 * empty, and a null activity starts nothing.
 */
package com.melvovio.app.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

object EmailLauncher {
    /**
     * Opens the mail composer addressed to [from].
     */
    fun send(activity: Activity?, from: String?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + from.orEmpty()))
        activity?.startActivity(intent)
    }
}
