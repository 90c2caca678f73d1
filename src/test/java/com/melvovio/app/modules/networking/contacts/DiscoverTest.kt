/*
 * Robolectric tests of the discover panel on the contacts screen. The panel slides up over the
 * list, turns three rings and adds avatars of found contacts half a second apart. The launcher
 * then switches to the discovered contacts screen. Because the Choreographer is paused, frames
 * only run when frames advances the clock, so each step can be checked at a known time. The other
 * tests cover an expand that finds nobody new and the not-discoverable state, and
 * scheduleAvatarLoads is checked directly.
 */
package com.melvovio.app.modules.networking.contacts

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aventri.climateworks300001428.R
import com.melvovio.app.TCActivity
import com.melvovio.app.TestSupport.contact
import com.melvovio.app.TestSupport.idle
import com.melvovio.app.TestSupport.launcherIntent
import com.melvovio.app.TestSupport.signIn
import com.melvovio.app.TestSupport.start
import com.melvovio.app.TestSupport.texts
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.utils.Contact
import com.melvovio.app.utils.db.DB
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class DiscoverTest {

    @Before
    fun setUp() {
        // Frames run only as the clock moves, so the panel's steps can be watched one by one.
        ShadowChoreographer.setPaused(true)
        // Every test runs signed in.
        signIn()
    }

    @After
    fun closeDatabase() {
        DB.close()
    }

    /** Lets [millis] pass, drawing the sliding panel at each frame as a screen would. */
    private fun frames(activity: TCActivity, millis: Long) {
        // Steps the clock in 16 ms frames, with a shorter last one: 40 ms runs as 16, 16 and 8.
        var left = millis
        while (left > 0) {
            // Nothing draws the view here, so computeScroll is called by hand as a draw would; the
            // safe call skips it once the layout is gone.
            activity.findViewById<View>(R.id.slidingLayout)?.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(16L, left)))
            left -= 16
        }
    }

    private fun panelState(activity: TCActivity) = activity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState

    private fun discoverPanel(activity: TCActivity) = activity.supportFragmentManager.findFragmentByTag("DiscoverPanelFragment")

    private fun screen(activity: TCActivity) = activity.supportFragmentManager.findFragmentById(R.id.contentbox1)

    /** The avatars placed beside the three rings. */
    private fun avatars(activity: TCActivity) = activity.findViewById<ViewGroup>(R.id.avatarsContainer).childCount - 3

    @Test
    fun discoverButtonTurnsTheRingsShowsTheFoundOnesOneByOneThenOpensThem() {
        contact("1", "Ann", "Other", null)
        contact("2", "Bea", "Yet", null)
        contact("3", "Pen", "Ding", "pending")
        val activity = start().get()

        // The button expands the panel; 400 ms of frames let it finish sliding.
        activity.findViewById<View>(R.id.discoverInfoButton).performClick()
        frames(activity, 400)

        assertEquals(PanelState.EXPANDED, panelState(activity))
        assertTrue(discoverPanel(activity) is DiscoverPanelFragment)
        val turns = listOf(R.id.progressBar1, R.id.progressBar2, R.id.progressBar3).map { activity.findViewById<View>(it).rotation }
        // The first and third rings turn one way and the middle one the other.
        assertTrue(turns.toString(), turns[0] > 0 && turns[1] < 0 && turns[2] > 0)
        // One avatar is added every 500 ms: 0, 1 and 2 are each checked before the next half
        // second runs.
        for (shown in 0..2) {
            assertEquals(shown, avatars(activity))
            frames(activity, 500)
        }
        // After the third interval the discovered contacts screen replaces the list.
        assertTrue(screen(activity) is DiscoveredContactsFragment)
        assertEquals("networking_title_discovered_contacts", activity.title)
        // All three contacts are listed, the pending one among them.
        assertTrue(texts(activity).containsAll(listOf("networking_label_discovered_contacts (3)", "Ann", "Bea", "Pen")))
    }

    @Test
    fun draggingThePanelUpWithNobodyNewShowsTheToastAndCollapses() {
        contact("1", "Con", "Nected", "connected")
        contact("2", "Pen", "Ding", "pending")
        val activity = start().get()
        // 100 ms lets the screen settle before the panel is touched.
        frames(activity, 100)

        // The panel is expanded from code rather than by a drag. The 1500 ms of frames cover the
        // search, the toast and the collapse.
        activity.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = PanelState.EXPANDED
        frames(activity, 1500)

        // Only connected and pending contacts exist, and this run shows the no-contact toast.
        assertEquals("networking_msg_no_contact_discover", ShadowToast.getTextOfLatestToast())
        assertEquals(PanelState.COLLAPSED, panelState(activity))
        assertNull(discoverPanel(activity))
        assertTrue(screen(activity) is NetworkContactsFragment)
    }

    @Test
    fun notDiscoverableTheDiscoverButtonOpensNoSearch() {
        DiscoverPanel.discoverable = false
        contact("1", "Ann", "Other", null)
        val activity = start().get()
        // The info text already says the user is not discoverable.
        assertEquals("networking_label_settings_not_discoverable", activity.findViewById<TextView>(R.id.tvDiscoverInfo).text.toString())

        activity.findViewById<View>(R.id.discoverInfoButton).performClick()
        // 2500 ms would be enough for a search if one had started.
        frames(activity, 2500)

        // No toast shows, unlike the empty search above, and the panel never opens.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(PanelState.COLLAPSED, panelState(activity))
        assertNull(discoverPanel(activity))
        assertTrue(screen(activity) is NetworkContactsFragment)
    }

    @Test
    fun avatarsLoadHalfASecondApartForAtMostFourContacts() {
        // The fragment extra on the launcher intent opens DiscoverPanelFragment as the main
        // screen.
        val activity = start(launcherIntent().putExtra("fragment", DiscoverPanelFragment::class.java.name)).get()
        val panel = screen(activity) as DiscoverPanelFragment

        // An empty list still returns 500 ms.
        assertEquals(500L, panel.scheduleAvatarLoads(emptyList()))
        // Five contacts return 2500 ms.
        assertEquals(2500L, panel.scheduleAvatarLoads((1..5).map { Contact() }))

        // Avatars appear 0, 1, 2, 3, 4 at half-second steps and stop at four, though five contacts
        // were scheduled.
        for (shown in listOf(0, 1, 2, 3, 4, 4)) {
            assertEquals(shown, avatars(activity))
            frames(activity, 500)
        }
    }
}
