/*
 * Shows queue settings as two tabs, General and Auto accept, each a fragment in a ViewPager that a
 * TabLayout follows, with a back button in the header. onCreate sets the title and back listener,
 * then builds the adapter and links the tabs to the pager.
 */
package com.taltadex.drdsh.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.taltadex.drdsh.R
import com.taltadex.drdsh.adapter.ViewPagerAdapter
import com.taltadex.drdsh.fragments.AutoAcceptFragment
import com.taltadex.drdsh.fragments.GeneralFragment

class QueueActivity : LocalizeDarkUtility(), View.OnClickListener {
    private lateinit var mAdapter: ViewPagerAdapter
    private var currActivity: Activity = this

    companion object {
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, QueueActivity::class.java)
            currActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_queue)
        setListener()
        setupViewPager()
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.queue_settings)
    }

    private fun setupViewPager() {
        mAdapter = ViewPagerAdapter(supportFragmentManager)
        // The order of addFragment calls sets tab order, so General is the first tab and Auto
        // accept the second.
        mAdapter.addFragment(GeneralFragment(), getString(R.string.gen))
        mAdapter.addFragment(AutoAcceptFragment(), getString(R.string.auto_accept))
        findViewById<ViewPager>(R.id.vpQueue).adapter = mAdapter
        // This runs after the pager has its adapter, so the tabs are built from the titles given
        // to addFragment.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById(R.id.vpQueue))
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
        }
    }

}
