/*
 * Lists the family members in a vertical list, fed by the family manager's members stream. The
 * subscription is made in initViews and disposed in onDestroyView. Right after subscribing, a
 * family refresh is started through PhotosHelper.
 */
package com.evsatro.evsatro.ui.photos.family

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.cloudikephotos.core.PhotoManager
import com.telkomsel.cloudmax.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** The family's members; its owner removes a member with the row's button. */
class ManageFamilyFragment : BasePhotosFragment() {

    private val adapter = ManageFamilyAdapter()
    private var disposable: Disposable? = null

    override fun getLayoutRes(): Int = R.layout.fragment_family_members

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        // Each emission replaces the whole list. Failures are only logged, and the list keeps what
        // it showed.
        disposable = PhotoManager.getFamilyManager().observeMembers()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ members ->
                adapter.setItems(members)
                adapter.notifyDataSetChanged()
            }, { e -> Log.e("ManageFamilyFragment", "Failed to observe family members", e) })
        // Started after the subscription, so the observer is already in place when the refresh
        // runs.
        PhotosHelper.instance.refreshFamily()
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }
}
