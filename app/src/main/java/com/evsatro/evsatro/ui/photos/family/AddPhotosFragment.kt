package com.evsatro.evsatro.ui.photos.family

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.PhotosViewModel
import com.evsatro.evsatro.ui.photos.ViewPagerFragment
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsel.cloudmax.R

/**
 * After the family is created: pick photos of the personal cloud to copy to the family cloud, or
 * skip; both go on to the family's photos pager.
 */
class AddPhotosFragment : BasePhotosFragment() {

    private val photosViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(photosRootFragment).get(PhotosViewModel::class.java)
    }
    private val pickedObserver = Observer<List<PhotoItem>> { photos ->
        PhotosHelper.instance.copyPhotosToFamily(requireContext(), photos)
        openPager()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_family_add_photos

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btn_add_photos).setOnClickListener {
            photosViewModel.attachLifecycle(photosRootFragment)
            photosViewModel.observePhotos(photosRootFragment, pickedObserver)
            // The picker shows the personal photos, whose copies go to the family cloud
            openFragment(PickerFragment().apply { saveAlbumType(PhotosHelper.OwnerType.PERSONAL) }, true, "PickerFragment")
        }
        view.findViewById<View>(R.id.btn_skip).setOnClickListener { openPager() }
    }

    private fun openPager() {
        photosViewModel.attachLifecycle(photosRootFragment)
        openFragment(ViewPagerFragment(), false, "HOME")
    }
}
