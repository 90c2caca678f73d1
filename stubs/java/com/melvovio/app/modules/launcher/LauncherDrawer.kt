// Stand-in for the type of the app's drawer activity, which is outside this code.
package com.melvovio.app.modules.launcher

interface LauncherDrawer {
    fun refreshDrawer()
}
