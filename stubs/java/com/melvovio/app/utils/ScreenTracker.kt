// Stand-in for the outside analytics service's screen tracking; logs through Analytics.
package com.melvovio.app.utils

import androidx.fragment.app.Fragment

object ScreenTracker {
    data class Screen(val id: String, val type: String, val extra: String?)

    fun screen(id: String, type: String, extra: String?): Screen = Screen(id, type, extra)

    fun track(fragment: Fragment, screen: Screen) =
        Analytics.log("screen", fragment.javaClass.simpleName, screen.id, screen.type, screen.extra.orEmpty())
}
