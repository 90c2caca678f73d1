package com.melvovio.app.modules.networking.helper

/**
 * What ContactRequestViewModel asks of the contact requests screen.
 */
interface ContactRequestCallbacks {
    fun showMessage(msgLocalization: String)
    fun showMessageDialog(msgLocalization: String, openHelper: Boolean)
}
