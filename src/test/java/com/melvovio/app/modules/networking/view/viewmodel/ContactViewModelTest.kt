package com.melvovio.app.modules.networking.view.viewmodel

import com.melvovio.app.TestSupport.contact
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.utils.db.DB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactViewModelTest {

    @After
    fun closeDatabase() {
        DB.close()
    }

    @Test
    fun listsArePostedUnderTheSavedSortOrderWithMissingValuesLast() {
        contact("1", "bob", "Young", "connected", "company" to "Acme")
        contact("2", "Alice", "zane", "connected")
        contact("3", "Carl", "xu", "connected", "company" to "beta")
        contact("4", "Dora", "Ames", "sent", "company" to "Zed")
        contact("5", "adam", "Brown", "sent", "company" to "")
        contact("6", "Eve", "Cole", "pending")
        val viewModel = ContactViewModel()

        for ((order, expected) in listOf("SORT_FIRST_NAME" to "Alice bob Carl / adam Dora",
            "SORT_LAST_NAME" to "Carl bob Alice / Dora adam", "SORT_COMPANY" to "bob Carl Alice / Dora adam",
            "SORT_MOST_RECENT" to "Carl Alice bob / adam Dora")) {
            DiscoverPanel.saveSortOrder(order)
            viewModel.refreshData(true)

            val mine = viewModel.myContactGroups.value!!
            val sent = viewModel.discoveredContactGroups.value!!
            assertEquals(setOf(order), mine.keys + sent.keys)
            assertEquals(expected, (mine[order]!!.map { it.get("firstname") } + "/" + sent[order]!!.map { it.get("firstname") })
                .joinToString(" "))
        }
    }
}
