/*
 * Base activity for screens whose main fragment sits in contentbox1. A back press reaches that
 * fragment through BaseFragment.handleBackPress before the default handling runs. Activity results
 * and permission results are passed to each top-level fragment that the support fragment manager
 * currently holds.
 */
package com.melvovio.app

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.aventri.climateworks300001428.R

/**
 * Hands back presses to the fragment in contentbox1 first, and results started from this activity
 * to its fragments.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.contentbox1)
        // Only a BaseFragment that returns true consumes the press; any other fragment, or no
        // fragment at all, falls through to the default.
        if (fragment is BaseFragment && fragment.handleBackPress()) return
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
