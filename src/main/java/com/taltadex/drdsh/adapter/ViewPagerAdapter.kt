/*
 * Holds the pages of a FragmentPagerAdapter and their titles in two lists. addFragment appends to
 * both lists together, so index n of each list belongs to the same page. getItem, getCount and
 * getPageTitle read these lists by position.
 */
package com.taltadex.drdsh.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
    private val mFragmentList: ArrayList<Fragment> = ArrayList<Fragment>()
    private val mFragmentTitleList: ArrayList<String> = ArrayList<String>()

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    // Each page its own id, so a rebuilt adapter shows its new pages and not the cached old ones
    override fun getItemId(position: Int): Long {
        return System.identityHashCode(mFragmentList[position]).toLong()
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
        // This makes the pager ask getCount again and pick up the new page.
        notifyDataSetChanged()
    }

    fun removeFragment(fragment: Fragment?) {
        mFragmentList.remove(fragment)
        this.notifyDataSetChanged()
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    fun clear() {
        // This does not call notifyDataSetChanged, so the pager sees the empty list only at the
        // next notification, such as from addFragment.
        mFragmentList.clear()
    }
}
