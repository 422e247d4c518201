package com.elbelio.mystream.activity

import android.content.Intent
import android.os.Bundle
import com.elbelio.mystream.R
import com.elbelio.mystream.fragment.HomeFragment

/**
 * Hosts the home grid. Started from a notification whose slug is set, it opens that broadcast.
 */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start. After recreation the fragment manager restores HomeFragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, HomeFragment()).commit()
        }

        // The splash copies missing extras as the text "null".
        val slug = intent.getStringExtra("slug")
        if (slug != null && slug.isNotEmpty() && slug != "null") {
            startActivity(Intent(this, LiveActivity::class.java).putExtra("slug", slug))
        }
    }
}
