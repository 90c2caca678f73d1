// Stand-in for the kotlin-android-extensions plugin's generated accessors, which do not run under
// Maven: each property finds its view of layout_contact_fragment by id.
package kotlinx.android.synthetic.main.layout_contact_fragment.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aventri.climateworks300001428.R
import com.melvovio.app.views.LoopdEditText
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * Each property looks its view up by id on the receiver at every read; an id the receiver lacks
 * throws here, unlike the plugin's platform-typed properties, which give null.
 */
val View.topView: View get() = findViewById(R.id.topView)
val View.viewContactRequest: View get() = findViewById(R.id.viewContactRequest)
val View.tvContactRequestCount: TextView get() = findViewById(R.id.tvContactRequestCount)
val View.searchView: LoopdEditText get() = findViewById(R.id.searchView)
val View.slidingLayout: SlidingUpPanelLayout get() = findViewById(R.id.slidingLayout)
val View.contactLayout: View get() = findViewById(R.id.contactLayout)
val View.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val View.recyclerViewMyContact: RecyclerView get() = findViewById(R.id.recyclerViewMyContact)
val View.emptySearchView: View get() = findViewById(R.id.emptySearchView)
val View.emptyRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.emptyRefreshLayout)
val View.discoverPanel: View get() = findViewById(R.id.discoverPanel)
val View.discoverButton: View get() = findViewById(R.id.discoverButton)
val View.dragedDiscoverButton: View get() = findViewById(R.id.dragedDiscoverButton)
val View.discoverLayout: View get() = findViewById(R.id.discoverLayout)
val View.contactsDiscoverInfo: View get() = findViewById(R.id.contactsDiscoverInfo)
val View.tvDiscoverInfo: TextView get() = findViewById(R.id.tvDiscoverInfo)
val View.discoverInfoButton: View get() = findViewById(R.id.discoverInfoButton)
val View.downloadView: View get() = findViewById(R.id.downloadView)
