/*
 * Base fragment that the screens extend. It exposes its arguments as module data and copies a
 * "title" argument to the hosting activity once the view exists. It also offers empty hooks for
 * reloading, screen tracking and back handling. BaseActivity calls onBackPressed through
 * handleBackPress, so a subclass that returns true keeps the press.
 */
package com.melvovio.app

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melvovio.app.utils.localization.Localizer

open class BaseFragment : Fragment() {

    val moduleData: Bundle?
        get() = arguments

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trackScreenView(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // TCActivity passes its intent extras as the arguments, so this repeats the title set from
        // the same extra; nothing changes when the argument or the activity is missing.
        arguments?.getString("title")?.let { activity?.title = it }
    }

    open fun reload() {}

    open fun trackScreenView(savedInstanceState: Bundle?) {}

    open fun onBackPressed(): Boolean = false

    /**
     * By default this returns onBackPressed's false, so the activity handles the press.
     */
    open fun handleBackPress(): Boolean = onBackPressed()

    fun setResult(resultCode: Int, data: Intent?) {
        activity?.setResult(resultCode, data)
    }

    fun setSearchEnabled(enabled: Boolean) {
        // This only toggles whether the fragment contributes an options menu.
        setHasOptionsMenu(enabled)
    }

    /**
     * Hides the screen's content and shows the login-required message in its place.
     */
    fun showLoginRequired() {
        // Does nothing when there is no view or the root is not a ViewGroup.
        val root = view as? ViewGroup ?: return
        for (i in 0 until root.childCount) {
            // Children are hidden rather than removed; a second call adds a second message view.
            root.getChildAt(i).visibility = View.GONE
        }
        val message = TextView(root.context)
        message.text = Localizer.localize("general_msg_login_required")
        message.gravity = Gravity.CENTER
        root.addView(message, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
