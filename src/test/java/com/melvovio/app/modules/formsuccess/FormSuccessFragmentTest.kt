/*
 * Starts TCActivity with a fragment extra naming FormSuccessFragment and checks the confirmation
 * screen. A given ConfirmationText is shown above the done button, and a blank one falls back to a
 * localized default. Clicking done finishes the activity. The shared intent lives in the companion
 * so other tests can build the same screen.
 */
package com.melvovio.app.modules.formsuccess

import android.content.Intent
import android.graphics.Color
import android.widget.Button
import com.aventri.climateworks300001428.R
import com.melvovio.app.TCActivity
import com.melvovio.app.TCApplication
import com.melvovio.app.TestSupport.idle
import com.melvovio.app.TestSupport.start
import com.melvovio.app.TestSupport.texts
import com.melvovio.app.utils.db.DB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormSuccessFragmentTest {

    @After
    fun closeDatabase() {
        DB.close()
    }

    @Test
    fun showsTheConfirmationTextAndDoneGoesBack() {
        val activity = start(intent().putExtra("ConfirmationText", "Thanks for registering")).get()

        // Exactly two texts show, the confirmation and the done button, in layout order.
        assertEquals(listOf("Thanks for registering", "general_action_done"), texts(activity))
        assertEquals("Submit", activity.title)
        val done = activity.findViewById<Button>(R.id.bt_done)
        assertEquals(Color.BLACK, done.currentTextColor)

        done.performClick()
        // Runs anything the click posted before isFinishing is checked.
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutConfirmationTextShowsTheLocalizedDefault() {
        // A single space counts as no text, so the default resource key appears in its place.
        val activity = start(intent().putExtra("ConfirmationText", " ")).get()

        assertEquals(listOf("form_label_submission_successful", "general_action_done"), texts(activity))
    }

    companion object {
        /** TCActivity showing FormSuccessFragment; the appearance test shares it. */
        fun intent(): Intent = Intent(TCApplication.context, TCActivity::class.java)
            .putExtra("fragment", FormSuccessFragment::class.java.name)
    }
}
