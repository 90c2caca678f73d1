package com.melvovio.app

import android.os.Bundle
import com.aventri.climateworks300001428.R
import com.melvovio.app.modules.networking.contacts.NetworkContactsFragment

/**
 * Shows the fragment named by the "fragment" extra (NetworkContactsFragment when none), with the
 * intent's extras as its arguments and the "title" extra as the title.
 */
class TCActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tc)
        intent.getStringExtra("title")?.let { title = it }
        if (savedInstanceState == null) {
            val name = intent.getStringExtra("fragment") ?: NetworkContactsFragment::class.java.name
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, name)
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(R.id.contentbox1, fragment).commit()
        }
    }
}
