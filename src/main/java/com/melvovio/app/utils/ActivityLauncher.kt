/*
 * Navigation helpers built on TCActivity. launch turns any intent into one for TCActivity that
 * names the fragment class to show. The other helpers forward back presses and reloads, open the
 * networking settings, or request storage permissions.
 */
package com.melvovio.app.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.melvovio.app.BaseFragment
import com.melvovio.app.TCActivity
import com.melvovio.app.modules.networking.contacts.SettingsFragment
import com.melvovio.app.utils.localization.Localizer

object ActivityLauncher {
    /**
     * Starts TCActivity for a result (request code 0) showing [fragmentClass] with the intent's extras.
     */
    fun launch(activity: Activity, intent: Intent, fragmentClass: Class<*>, title: String?) {
        // setClass replaces any component the intent already had; its extras are kept and become
        // the fragment's arguments.
        intent.setClass(activity, TCActivity::class.java)
        intent.putExtra("fragment", fragmentClass.name)
        intent.putExtra("title", title)
        activity.startActivityForResult(intent, 0)
    }

    @JvmStatic
    fun goBack(fragment: Fragment) {
        // Goes through the activity, so a BaseActivity first offers the press to its contentbox1
        // fragment.
        fragment.activity?.onBackPressed()
    }

    fun reload(fragment: BaseFragment) {
        fragment.reload()
    }

    fun openHelper(fragment: Fragment) {
        // A fresh intent, so the settings screen receives only the fragment and title extras.
        launch(fragment.requireActivity(), Intent(), SettingsFragment::class.java, Localizer.localize("networking_label_settings"))
    }

    fun requestStoragePermission(fragment: Fragment) {
        // The result arrives with request code 787 through onRequestPermissionsResult, which
        // BaseActivity passes to its fragments.
        ActivityCompat.requestPermissions(
            fragment.requireActivity(),
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            787
        )
    }
}
