package com.evsatro.evsatro.ui.photos

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.family.ManageFamilyFragment
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.photos.timeline.TimelinePagedFragment
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.google.android.material.tabs.TabLayout
import com.telkomsel.cloudmax.R

/**
 * Home of the photos screens of one cloud (personal or family): the timeline and albums tabs. The
 * root fragment keeps the open tab in its prefs; a state from createArguments opens the albums tab
 * on the given album.
 */
class ViewPagerFragment : BasePhotosFragment() {

    companion object {
        const val TAB_TIMELINE = 0
        const val TAB_ALBUMS = 1
        const val EXTRA_ALBUM_ID = "extra_album_id"

        /** The screen's state that opens the albums tab on the given album. */
        fun createArguments(item: AlbumItem): Bundle = Bundle().apply { putString(EXTRA_ALBUM_ID, item.id) }
    }

    private var tabLayout: TabLayout? = null
    private var updateRequired = true

    override fun getLayoutRes(): Int = R.layout.fragment_photos_pager

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val root = parentFragment as BaseRootFragment
        val albumId = savedState?.getString(EXTRA_ALBUM_ID)
        val pager = view.findViewById<ViewPager>(R.id.view_pager)
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = 2

            override fun getItem(position: Int): Fragment {
                val tab = if (position == TAB_TIMELINE) TimelinePagedFragment() else AlbumsFragment.newInstance(albumId)
                tab.saveAlbumType(albumType)
                return tab
            }

            override fun getPageTitle(position: Int): CharSequence =
                getString(if (position == TAB_TIMELINE) R.string.photos__tab__timeline else R.string.photos__tab__albums)
        }
        tabLayout = view.findViewById<TabLayout>(R.id.tab_layout).also { it.setupWithViewPager(pager) }
        pager.currentItem = if (albumId != null) TAB_ALBUMS else root.loadTab()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                root.currentTab = position
                root.saveTab()
            }
        })
        view.findViewById<View>(R.id.family_members_btn).let {
            it.visibility = if (albumType == PhotosHelper.OwnerType.FAMILY) View.VISIBLE else View.GONE
            it.setOnClickListener { openFragment(ManageFamilyFragment(), true, null) }
        }
        showTabs()
    }

    /**
     * False while a tab's selection mode is on (BasePhotosFragment's action mode): the tabs are
     * hidden, so the selection stays on its tab; true shows them again.
     */
    fun setUpdateRequired(updateRequired: Boolean) {
        this.updateRequired = updateRequired
        showTabs()
    }

    private fun showTabs() {
        tabLayout?.visibility = if (updateRequired) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tabLayout = null
    }
}
