package com.evsatro.evsatro.ui.logbook

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.AppFlags
import com.evsatro.evsatro.RateFragment
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.ui.DashboardActivity
import com.evsatro.evsatro.ui.utils.ViewItem
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.cloudikelogbook.manager.LogbookManager
import com.evsatro.evsatro.work.PreferencesStore
import com.d.a.b.a_2
import com.telkomsel.cloudmax.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

class LogBookFragment : RateFragment() {


    private lateinit var navigator : LogBookNavigator
    private lateinit var adapter: LogBookAdapter

    private lateinit var emptyView: View

    /**
     * Set once the event subscriptions exist and cleared in Q(), so repeated P() calls do not
     * subscribe twice.
     */
    private var eventsSubscribed: Boolean = false
    private lateinit var eventDisposable: CompositeDisposable

    /**
     * o() checks this flag because clickDisposable is lateinit. Before a() has run, o() skips both
     * the dispose and super.o().
     */
    private var viewReady: Boolean = false
    private lateinit var clickDisposable: CompositeDisposable


    companion object Factory {
        fun newInstance(): LogBookFragment{
            val fragment = LogBookFragment()
            val arguments = Bundle()

            fragment.g(arguments)

            return fragment
        }
    }



    override fun b(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_logbook_eventlist, container, false)



    override fun a(view: View, savedInstanceState: Bundle?) {
        super.a(view, savedInstanceState)

        navigator = LogBookNavigator(baseActivity as DashboardActivity, this)
        adapter = LogBookAdapter(navigator)
        adapter.a(true)

        val context = x() as Context
        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            setLayoutManager(layoutManager)
            setHasFixedSize(false)
            adapter = this@LogBookFragment.adapter
        }
        val dividerContext = requireView().findViewById<RecyclerView>(ViewIds.recyclerView).context
        view.findViewById<RecyclerView>(ViewIds.recyclerView).a(DividerItemDecoration(dividerContext, layoutManager.h()))

        bindEventWarning(requireView().findViewById<View>(ViewIds.storageSpaceLow),
                R.string.logbook__event__lowStorageSpace__title, R.string.logbook__event__lowStorageSpace__subtitle)

        bindEventWarning(requireView().findViewById<View>(ViewIds.subscriptionExpiring),
                R.string.logbook__event__expiredSubscription__title, R.string.logbook__event__expiredSubscription__subtitle)

        clickDisposable = CompositeDisposable()

        val store = PreferencesStore.getInstance(x() as Context)
        // The two warning rows lead to subscriptions only when a subscriptions URL is stored or
        // the flag forces it. Otherwise no click handler is attached here.
        if (store.subscriptionsUrl!=null || AppFlags.alwaysShowSubscriptions) {
            clickDisposable.a(
                    a_2.a(requireView().findViewById<View>(ViewIds.storageSpaceLow))
                            .d { navigator.openSubscriptions() })
            clickDisposable.a(
                    a_2.a(requireView().findViewById<View>(ViewIds.subscriptionExpiring))
                            .d { navigator.openSubscriptions() })
        }

        // Set only after clickDisposable has been created, so o() never reads it uninitialized.
        viewReady = true
        emptyView = view.findViewById(ViewIds.emptyView)
    }



    override fun o() {
        if (viewReady) {
            clickDisposable.a()
            super.o()
        }
    }


    override fun Q() {
        super.Q()
        if (eventsSubscribed) {
            eventDisposable.a()
            eventsSubscribed = false
        }
    }


    override fun P() {
        if (!eventsSubscribed) {
            val logbook = LogbookManager.getInstance()
            eventDisposable = CompositeDisposable().apply {

                // The empty state depends on the item count and on both warning rows. It is
                // recomputed only when the event list emits.
                a(logbook.c().d { eventList ->
                    adapter.setItems(eventList)

                    updateEmptyView()
                })

                a(logbook.d().d { show ->
                    requireView().findViewById<View>(ViewIds.storageSpaceLow).setVisible(show)
                })

                a(logbook.e().d { show ->
                    requireView().findViewById<View>(ViewIds.subscriptionExpiring).setVisible(show)
                })

                // The middle separator shows only when both warnings show; the bottom one shows
                // when either does. For example, storageLow true and subsExpiring false hides the
                // middle one and shows the bottom one.
                a(Observable.a(
                        logbook.d(),
                        logbook.e(),
                        BiFunction<Boolean, Boolean, Unit> { storageLow, subsExpiring ->
                            requireView().findViewById<View>(ViewIds.nonCollapsibleMiddleSeparator).setVisible(storageLow && subsExpiring)
                            requireView().findViewById<View>(ViewIds.nonCollapsibleBottomSeparator).setVisible(storageLow || subsExpiring)
                        }).d(Consumer<Unit> {  })
                )
                // Both the result and any error of this check are discarded.
                a(Single.a(StorageQuotaChecker()).a(BiConsumer<Any?, Throwable?> { _, _ -> }))

            }
            eventsSubscribed = true
        }
        // Runs on every P(), even when the subscriptions already exist.
        LogbookManager.getInstance().markEventsAsRead()
        super.P()
    }


    override fun getActionBarState(): ViewItem = ViewItem(null, false).apply { position = R.string.logbook__title }



    /**
     * Reuses the event row layout as a single-line warning: it shows the warning icon and chevron
     * and hides the thumbnail and the multiline title.
     */
    private fun bindEventWarning(baseView: View, titleResId: Int, subtitleResId: Int) {
        with(baseView) {
            findViewById<AppCompatImageView>(ViewIds.eventIcon).run {
                visibility = View.VISIBLE
                setImageResource(R.drawable.ico_subscrib_warn)
            }
            findViewById<FrameLayout>(ViewIds.eventThumbContainer).visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.eventTitleSingleGroup).visibility = View.VISIBLE
            findViewById<FontTextView>(ViewIds.eventTitleSingle).setText(titleResId)
            findViewById<FontTextView>(ViewIds.eventSubTitle).setText(subtitleResId)
            findViewById<FontTextView>(ViewIds.eventTitleMultiline).visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.eventChevron).visibility = View.VISIBLE
        }
    }


    private fun updateEmptyView() {
        // The empty view appears only when there are no events and neither warning row is visible.
        val isEmpty = adapter.a() == 0 &&
                requireView().findViewById<View>(ViewIds.storageSpaceLow).visibility != View.VISIBLE &&
                requireView().findViewById<View>(ViewIds.subscriptionExpiring).visibility != View.VISIBLE
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

}
