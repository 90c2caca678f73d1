// Stand-in for the kotlin-android-extensions plugin's generated accessors, which do not run under
// Maven: each property finds its view of layout_discovered_fragment by id.
package kotlinx.android.synthetic.main.layout_discovered_fragment.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aventri.climateworks300001428.R
import com.melvovio.app.views.LoopdEditText

/**
 * Views are found by id on every read; a missing id throws here, while the plugin's platform-typed
 * properties give null.
 */
val View.viewNearByContact: View get() = findViewById(R.id.viewNearByContact)
val View.tvNearByContactCount: TextView get() = findViewById(R.id.tvNearByContactCount)
val View.searchView: LoopdEditText get() = findViewById(R.id.searchView)
val View.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val View.recyclerViewDiscoveredContact: RecyclerView get() = findViewById(R.id.recyclerViewDiscoveredContact)
val View.emptySearchView: View get() = findViewById(R.id.emptySearchView)
val View.emptySearchRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.emptySearchRefreshLayout)
val View.emptyNearByView: View get() = findViewById(R.id.emptyNearByView)
val View.emptyNearByViewRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.emptyNearByViewRefreshLayout)
