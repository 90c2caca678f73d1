/*
 * Shows three switches bound to DiscoverPanel's settings. When the view is created, each switch
 * gets its localized label and the stored value. Each toggle then writes straight back to
 * preferences through its setter lambda.
 */
package com.melvovio.app.modules.networking.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import com.aventri.climateworks300001428.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.discover.panel.DiscoverPanel
import com.melvovio.app.utils.localization.Localizer

/**
 * The networking settings: discoverable, show interests and show notes, kept in DiscoverPanel.
 */
class SettingsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_networking_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The base call applies the "title" argument to the activity.
        super.onViewCreated(view, savedInstanceState)

        // On each call, the current stored value is read through the getter, so a recreated view
        // shows the latest setting.
        bindSwitch(view.findViewById(R.id.switchDiscoverable), "networking_label_settings_discoverable",
            DiscoverPanel.discoverable) { DiscoverPanel.discoverable = it }
        bindSwitch(view.findViewById(R.id.switchShowInterests), "networking_label_settings_show_interests",
            DiscoverPanel.showInterests) { DiscoverPanel.showInterests = it }
        bindSwitch(view.findViewById(R.id.switchShowNotes), "networking_label_settings_show_notes",
            DiscoverPanel.showNotes) { DiscoverPanel.showNotes = it }
    }

    private fun bindSwitch(switch: SwitchCompat, key: String, checked: Boolean, onChanged: (Boolean) -> Unit) {
        switch.text = Localizer.localize(key)
        // The checked state is set before the listener is attached, so setting the initial value
        // does not write it back.
        switch.isChecked = checked
        switch.setOnCheckedChangeListener { _, isChecked -> onChanged(isChecked) }
    }
}
