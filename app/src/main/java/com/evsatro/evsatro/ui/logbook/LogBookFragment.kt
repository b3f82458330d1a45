/*
 * Runs the logbook screen: a vertical list of events, two fixed warning rows (storage space low
 * and subscription expiring), and an empty-state view. onViewCreated builds the list and the
 * warning rows and, when subscriptions can be opened, routes taps on either row to the navigator.
 * Between onStart and onStop the fragment subscribes to LogbookManager's event list and warning
 * streams, which drive the adapter, the visibility of the rows and separators, and the empty view.
 * onStart also starts one storage quota check whose result logs or clears storage-low events, and
 * the flags viewReady and eventsSubscribed guard the matching teardown.
 */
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
import com.telkomsel.cloudmax.R.id as ViewIds
import com.evsatro.evsatro.ui.DashboardActivity
import com.evsatro.evsatro.ui.utils.ViewItem
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.cloudikelogbook.manager.LogbookManager
import com.evsatro.evsatro.work.PreferencesStore
import com.jakewharton.rxbinding2.view.RxView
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
     * Set once the event subscriptions exist and cleared in onStop(), so repeated onStart() calls do not
     * subscribe twice.
     */
    private var eventsSubscribed: Boolean = false
    private lateinit var eventDisposable: CompositeDisposable

    /**
     * onDestroyView() checks this flag because clickDisposable is lateinit. Before onViewCreated() has run,
     * onDestroyView() skips both the dispose and super.onDestroyView().
     */
    private var viewReady: Boolean = false
    private lateinit var clickDisposable: CompositeDisposable


    companion object Factory {
        fun newInstance(): LogBookFragment{
            val fragment = LogBookFragment()
            val arguments = Bundle()

            fragment.arguments = arguments

            return fragment
        }
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_logbook_eventlist, container, false)



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navigator = LogBookNavigator(baseActivity as DashboardActivity, this)
        adapter = LogBookAdapter(navigator)
        // Stable ids require the adapter to return a consistent id for each item, which lets the
        // RecyclerView keep row identity across list updates.
        adapter.setHasStableIds(true)

        val context = activity as Context
        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            setLayoutManager(layoutManager)
            setHasFixedSize(false)
            adapter = this@LogBookFragment.adapter
        }
        val dividerContext = requireView().findViewById<RecyclerView>(ViewIds.recyclerView).context
        // The divider follows the layout manager's orientation, vertical by default, so a line is
        // drawn between stacked rows.
        view.findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(DividerItemDecoration(dividerContext, layoutManager.orientation))

        // Both warning rows reuse the event row layout. bindEventWarning fills in their fixed
        // texts once here, while the logbook streams in onStart drive their visibility.
        bindEventWarning(requireView().findViewById<View>(ViewIds.storageSpaceLow),
                R.string.logbook__event__lowStorageSpace__title, R.string.logbook__event__lowStorageSpace__subtitle)

        bindEventWarning(requireView().findViewById<View>(ViewIds.subscriptionExpiring),
                R.string.logbook__event__expiredSubscription__title, R.string.logbook__event__expiredSubscription__subtitle)

        clickDisposable = CompositeDisposable()

        val store = PreferencesStore.getInstance(activity as Context)
        // Taps on the warning rows open subscriptions only when a subscriptions URL is stored or
        // the app flag forces it. Otherwise the rows still show but ignore taps.
        if (store.subscriptionsUrl!=null || AppFlags.alwaysShowSubscriptions) {
            clickDisposable.add(
                    RxView.clicks(requireView().findViewById<View>(ViewIds.storageSpaceLow))
                            .subscribe { navigator.openSubscriptions() })
            clickDisposable.add(
                    RxView.clicks(requireView().findViewById<View>(ViewIds.subscriptionExpiring))
                            .subscribe { navigator.openSubscriptions() })
        }

        // Set only after clickDisposable has been created, so onDestroyView() never reads it uninitialized.
        viewReady = true
        emptyView = view.findViewById(ViewIds.emptyView)
    }



    override fun onDestroyView() {
        if (viewReady) {
            // Disposing removes the click subscriptions made on the warning rows of the view being
            // destroyed.
            clickDisposable.dispose()
            super.onDestroyView()
        }
    }


    override fun onStop() {
        super.onStop()
        if (eventsSubscribed) {
            // Disposing ends the event, warning and quota subscriptions together, and clearing the
            // flag lets the next onStart build a new set.
            eventDisposable.dispose()
            eventsSubscribed = false
        }
    }


    override fun onStart() {
        if (!eventsSubscribed) {
            val logbook = LogbookManager.getSharedInstance()
            // A new CompositeDisposable is built each time because a disposed one immediately
            // disposes anything added to it.
            eventDisposable = CompositeDisposable().apply {

                add(logbook.getEventList().subscribe { eventList ->
                    adapter.setItems(eventList)

                    // Runs only when the event list emits, so it reads the warning rows'
                    // visibility as it stands at that moment.
                    updateEmptyView()
                })

                // Each warning row's visibility follows its own stream, and the same streams are
                // subscribed to again below for the separators.
                add(logbook.observeStorageSpaceLow().subscribe { show ->
                    requireView().findViewById<View>(ViewIds.storageSpaceLow).setVisible(show)
                })

                add(logbook.observeSubscriptionExpiring().subscribe { show ->
                    requireView().findViewById<View>(ViewIds.subscriptionExpiring).setVisible(show)
                })

                // combineLatest emits only after both streams have produced a value, then again on
                // each change. For example, storage low true with subscription expiring false
                // hides the middle separator and shows the bottom one, and both true shows both.
                // The BiFunction does its work as a side effect, so the subscriber is empty.
                add(Observable.combineLatest(
                        logbook.observeStorageSpaceLow(),
                        logbook.observeSubscriptionExpiring(),
                        BiFunction<Boolean, Boolean, Unit> { storageLow, subsExpiring ->
                            requireView().findViewById<View>(ViewIds.nonCollapsibleMiddleSeparator).setVisible(storageLow && subsExpiring)
                            requireView().findViewById<View>(ViewIds.nonCollapsibleBottomSeparator).setVisible(storageLow || subsExpiring)
                        }).subscribe(Consumer<Unit> {  })
                )
                // The check answers whether the account has room below 90 % of its quota: without room the
                // storage-low row shows, with room again it goes. An error of the check is dropped.
                add(Single.create(StorageQuotaChecker()).subscribe(BiConsumer<Boolean?, Throwable?> { hasRoom, _ ->
                    if (hasRoom == false) logbook.logStorageSpaceLow(0) else if (hasRoom == true) logbook.removeOldStorageSpaceLowEvents(System.currentTimeMillis()) }))

            }
            // Set only after the composite is built, so onStop disposes only an initialized
            // eventDisposable.
            eventsSubscribed = true
        }
        // Runs on every onStart(), even when the subscriptions already exist.
        LogbookManager.getSharedInstance().markEventsAsRead()
        super.onStart()
    }


    override fun getActionBarState(): ViewItem = ViewItem(null, false).apply { titleRes = R.string.logbook__title }



    /**
     * Turns an included event row into a static warning: it shows the warning icon, hides the
     * thumbnail and multiline title, sets the single-line title and subtitle from the given
     * resources, and shows the chevron.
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


    /**
     * The empty view shows only when there are no events and neither warning row is VISIBLE. A row
     * that is INVISIBLE or GONE counts as absent.
     */
    private fun updateEmptyView() {
        val isEmpty = adapter.itemCount == 0 &&
                requireView().findViewById<View>(ViewIds.storageSpaceLow).visibility != View.VISIBLE &&
                requireView().findViewById<View>(ViewIds.subscriptionExpiring).visibility != View.VISIBLE
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

}
