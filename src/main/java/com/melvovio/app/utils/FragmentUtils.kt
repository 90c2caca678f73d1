/*
 * Makes header values and puts a header's title on the fragment's activity; screen values and
 * tracking are handed to ScreenTracker, each under two names.
 */
package com.melvovio.app.utils

import androidx.fragment.app.Fragment

object FragmentUtils {
    data class Header(val id: String, val title: String?, val sub: String?)

    @JvmStatic
    fun createHeader(id: String, title: String?, sub: String?): Header = Header(id, title, sub)

    @JvmStatic
    fun setHeader(fragment: Fragment, header: Header) {
        /**
         * Only the title is used; a fragment with no activity is left unchanged.
         */
        fragment.activity?.title = header.title
    }

    fun screenName(id: String, type: String, extra: String?): ScreenTracker.Screen = ScreenTracker.screen(id, type, extra)

    fun trackScreen(fragment: Fragment, screen: ScreenTracker.Screen) = ScreenTracker.track(fragment, screen)

    fun build(id: String, type: String, extra: String?): ScreenTracker.Screen = ScreenTracker.screen(id, type, extra)

    fun start(fragment: Fragment, screen: ScreenTracker.Screen) = ScreenTracker.track(fragment, screen)
}
