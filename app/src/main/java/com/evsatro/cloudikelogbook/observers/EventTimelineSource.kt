/*
 * Builds a logbook timeline covering the last 30 days from CoreEvent rows stored in Realm and
 * emits it to an RxJava observer. It rebuilds the whole list again each time Realm reports a
 * change to those rows. subscribe opens the Realm, keeps the query results, registers a change
 * listener, emits once at once, and undoes all of this on cancellation. The builder helpers read
 * the realm field, so they only work after subscribe has set it. For each day, helpers filter
 * CoreEvent by type and day range, join each match to its detail row by coreEvent.id, and the
 * day's events are emitted after a date marker, newest first.
 */
package com.evsatro.cloudikelogbook.observers

import com.evsatro.cloudikelogbook.events.AlbumEvent
import com.evsatro.cloudikelogbook.events.AlbumMessageEvent
import com.evsatro.cloudikelogbook.events.DurationEvent
import com.evsatro.cloudikelogbook.events.FamilyEvent
import com.evsatro.cloudikelogbook.events.LogbookEvent
import com.evsatro.cloudikelogbook.events.MessageEvent
import com.evsatro.cloudikelogbook.events.PhotoCountEvent
import com.evsatro.cloudikelogbook.events.PhotoIdsEvent
import com.evsatro.cloudikelogbook.events.ScheduleEvent
import com.evsatro.cloudikelogbook.events.TimestampEvent
import com.evsatro.cloudikelogbook.events.TypedEvent
import com.evsatro.cloudikelogbook.manager.LogbookManager
import com.evsatro.cloudikelogbook.manager.LogbookManager.AccountType
import com.evsatro.cloudikelogbook.model.AlbumReference
import com.evsatro.cloudikelogbook.model.CoreEvent
import com.evsatro.cloudikelogbook.model.EventCounter
import com.evsatro.cloudikelogbook.model.AlbumEvent as FamilyAlbumDeletion
import com.evsatro.cloudikelogbook.model.MessageEvent as FamilyMemberChange
import com.evsatro.cloudikelogbook.model.IdsEvent
import com.evsatro.cloudikelogbook.model.ItemEvent
import com.evsatro.cloudikelogbook.model.FamilyEvent as LocalFamilyCreation
import com.evsatro.cloudikelogbook.model.UploadSchedule
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import java.util.Calendar
import java.util.Date

// A moment in time in milliseconds, e.g. the current time
typealias MomentInTime = Long
// A range as a sequence of milliseconds in this time and
// can contain now
typealias SlidingTimeRange = LongRange

/**
 * Each subscribe call overwrites realm and results, so one instance serves one live subscription
 * at a time; the JvmSuppressWildcards annotation keeps the Java-facing generic type as
 * List<LogbookEvent>.
 */
class EventTimelineSource: ObservableOnSubscribe<@JvmSuppressWildcards List<LogbookEvent>> {

    // Realm thread stuff - need to be released on subscription dispose

    private lateinit var realm: Realm;

    /**
     * Kept as a field so the results that carry the listener stay reachable until cancel removes
     * it.
     */
    private lateinit var results: RealmResults<CoreEvent>;

    override fun subscribe(emitter: ObservableEmitter<List<LogbookEvent>>) {
        // Fires after any committed change to CoreEvent rows and rebuilds the full 30-day
        // timeline, not just the changed day.
        val listener = RealmChangeListener<RealmResults<CoreEvent>> {
            emitter.onNext(buildTimeline(it))
        }

        // The double-bang throws NullPointerException if no shared manager exists yet; Realm
        // instances are bound to the thread that opened them, so the listener and cancel run
        // against this thread's instance.
        realm = LogbookManager.getSharedInstance()!!.realmInstance;
        // Unfiltered on purpose: every helper narrows this set per day with events.where().
        results = realm.where(CoreEvent::class.java).findAll();
        results.addChangeListener(listener)

        // Emits the current state right away, so subscribers do not wait for the first database
        // change.
        if (!emitter.isDisposed())
            emitter.onNext(buildTimeline(results))

        // Releases in reverse order of acquisition: listener first, then the Realm it belongs to.
        emitter.setCancellable(object: Cancellable {
            override fun cancel() {
                results.removeChangeListener(listener)
                realm.close()
            }

        })
    }

    /**
     * Day index 0 is today (midnight up to now) and indices 1 to 29 are earlier whole days, so
     * output runs newest day first. A day with no events adds nothing, so an empty database yields
     * an empty list. A day with two uploads and one album yields a marker followed by those
     * events.
     */
    private fun buildTimeline(events: RealmResults<CoreEvent>) : List<LogbookEvent> {
        val now = System.currentTimeMillis()
        val eventsForDay = mutableListOf<LogbookEvent>()
        val theTimeline = mutableListOf<LogbookEvent>()
        for (dayIndex in 0..<30) {
            // One buffer reused per day; clearing it keeps a previous day's events out of the next
            // day.
            eventsForDay.clear()

            eventsForDay.addAll( uploadEventsForDay( dayIndex, now, events ) )
            eventsForDay.addAll( albumCreatedItems( dayIndex, now, events ) )
            eventsForDay.addAll( familyCreatedItems( dayIndex, now, events ) )
            eventsForDay.addAll( contactsBackupItems( dayIndex, now, events ) )
            eventsForDay.addAll( cleanupItems( dayIndex, now, events ) )
            eventsForDay.addAll( albumDeletedItems( dayIndex, now, events ) )
            eventsForDay.addAll( memberLeftItems( dayIndex, now, events ) )
            eventsForDay.addAll( memberJoinedItems( dayIndex, now, events ) )
            eventsForDay.addAll( familyPhotosItems( dayIndex, now, events ) )
            eventsForDay.addAll( autoUploadItems( dayIndex, now, events ) )
            eventsForDay.addAll( contactsItems( dayIndex, now, events ) )

            if (eventsForDay.isNotEmpty()) {
                // The marker uses the day's last millisecond, which for day 0 is now itself.
                theTimeline.add(TimestampEvent(dayPeriod(dayIndex, now).last))
                // sortedWith is stable, so events with equal timestamps keep the order the helpers
                // were called in above.
                theTimeline.addAll(eventsForDay.sortedWith(NewestLogFirst()))
            }
        }
        return theTimeline
    }

    /**
     * Adds at most one personal summary followed by at most one family summary.
     */
    private fun uploadEventsForDay(dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent>) : List<LogbookEvent> {
        val theTimeline = mutableListOf<LogbookEvent>()
        theTimeline.addAll( uploadSummaryForScope(dayIndex, now, events, AccountType.PERSONAL) )
        theTimeline.addAll( uploadSummaryForScope(dayIndex, now, events, AccountType.FAMILY) )
        return theTimeline
    }

    /**
     * Counts photo and video uploads of one account type for the day and folds them into a single
     * PhotoCountEvent. It takes the id and timestamp from the newest upload of either kind.
     * Example: 3 photos and 1 video give one event with counts 3 and 1. The event is dropped if no
     * ItemEvent links to that newest upload with albumsInstanceUuid equal to accountType.value.
     */
    private fun uploadSummaryForScope(dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent>, accountType: AccountType) : List<PhotoCountEvent> {
        val theUploads = mutableListOf<PhotoCountEvent>()
        val eventPhotoType = if (accountType == AccountType.PERSONAL)
            CoreEvent.EventType.LOCAL_PHOTO_UPLOADED_PERSONAL
        else
            CoreEvent.EventType.LOCAL_PHOTO_UPLOADED_FAMILY
        val eventVideoType = if (accountType == AccountType.PERSONAL)
            CoreEvent.EventType.LOCAL_VIDEO_UPLOADED_PERSONAL
        else
            CoreEvent.EventType.LOCAL_VIDEO_UPLOADED_FAMILY
        val numPhotos = queryEventsOfType(dayIndex, now, eventPhotoType, events).count()
        val numVideos = queryEventsOfType(dayIndex, now, eventVideoType, events).count()
        // count() returns Long, hence the 0L comparisons; with nothing uploaded, no query for the
        // newest item runs.
        if (numPhotos == 0L && numVideos == 0L) {
            return theUploads
        }

        // first(null) returns null instead of throwing when the sorted results are empty.
        val theLastPhotoUpload =
            queryEventsOfTypes(dayIndex, now, listOf(eventPhotoType, eventVideoType), events)
            .sort("createdAt", Sort.DESCENDING).findAll().first(null)
        theLastPhotoUpload?.let { lastUpload ->
            val itemEvent = realm.where(ItemEvent::class.java).equalTo("coreEvent.id", lastUpload.uuid).equalTo("albumsInstanceUuid", accountType.value).findFirst()
            itemEvent?.let {
                // Counts are narrowed from Long to Int for the event.
                theUploads.add(PhotoCountEvent(lastUpload.uuid, lastUpload.timestamp, numPhotos.toInt(), numVideos.toInt(), it.itemId, it.albumsInstanceUuid))
            }
        }

        return theUploads
    }

    /**
     * Every LOCAL_ALBUM_CREATED row must have an AlbumReference whose coreEvent.id equals its
     * uuid; a missing one throws NullPointerException and stops the whole build.
     */
    private fun albumCreatedItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.LOCAL_ALBUM_CREATED, events).findAll()

        return theSourceEvents.map { coreEvent ->
            val reference = realm.where(AlbumReference::class.java).equalTo("coreEvent.id", coreEvent.uuid).findFirst()!!
            AlbumEvent(coreEvent.uuid, coreEvent.timestamp, reference.albumId, reference.albumsInstanceUuid, reference.title)
        }
    }

    /**
     * Same join rule as album creation, but against the deletion detail row, which also carries a
     * message.
     */
    private fun albumDeletedItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.FAMILY_ALBUM_DELETED, events).findAll()
        return theSourceEvents.map { coreEvent ->
            val event = realm.where(FamilyAlbumDeletion::class.java).equalTo("coreEvent.id", coreEvent.uuid).findFirst()!!
            AlbumMessageEvent(coreEvent.uuid, coreEvent.timestamp, event.albumId, event.albumsInstanceUuid, event.message)
        }
    }

    /**
     * Maps each family-creation row to its family id through the detail row linked by
     * coreEvent.id.
     */
    private fun familyCreatedItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.LOCAL_FAMILY_CREATED, events).findAll()
        return theSourceEvents.map { coreEvent ->
            val reference = realm.where(LocalFamilyCreation::class.java).equalTo("coreEvent.id", coreEvent.uuid).findFirst()!!
            FamilyEvent(coreEvent.uuid, coreEvent.timestamp, reference.familyId)
        }
    }

    /**
     * Produces the same MessageEvent type as memberJoinedItems; only the queried event type
     * differs.
     */
    private fun memberLeftItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.FAMILY_MEMBER_LEFT, events).findAll()
        return theSourceEvents.map { coreEvent ->
            val event = realm.where(FamilyMemberChange::class.java).equalTo("coreEvent.id", coreEvent.uuid).findFirst()!!
            MessageEvent(coreEvent.uuid, coreEvent.timestamp, event.message)
        }
    }

    private fun memberJoinedItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.FAMILY_MEMBER_JOINED, events).findAll()
        return theSourceEvents.map { coreEvent ->
            val event = realm.where(FamilyMemberChange::class.java).equalTo("coreEvent.id", coreEvent.uuid).findFirst()!!
            MessageEvent(coreEvent.uuid, coreEvent.timestamp, event.message)
        }
    }

    /**
     * Needs no detail row: label and timestamp come straight from the core event.
     */
    private fun autoUploadItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.ENABLE_AUTOUPLOAD, events).findAll()
        return theSourceEvents.map { coreEvent ->
            TypedEvent(coreEvent.uuid, coreEvent.label, coreEvent.timestamp)
        }
    }

    private fun contactsItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.ENABLE_CONTACTS, events).findAll()
        return theSourceEvents.map { coreEvent ->
            TypedEvent(coreEvent.uuid, coreEvent.label, coreEvent.timestamp)
        }
    }

    /**
     * The detail row stores ids as one comma-separated string. split always returns at least one
     * element, so ids[0] exists. With no comma it is the whole string.
     */
    private fun familyPhotosItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.FAMILY_PHOTOS_UPLOADED, events).findAll()

        return theSourceEvents.map { coreEvent ->
            val event = realm.where(IdsEvent::class.java).equalTo("coreEvent.id", coreEvent.uuid).findFirst()!!
            val ids = event.ids.split(",")
            PhotoIdsEvent(coreEvent.uuid, coreEvent.timestamp, event.message, event.ids, ids[0])
        }
    }

    /**
     * Each completed contacts backup carries the mode of its linked UploadSchedule.
     */
    private fun contactsBackupItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val theSourceEvents =
            queryEventsOfType(dayIndex, now, CoreEvent.EventType.CONTACTS_BACKUP_COMPLETED, events).findAll()

        return theSourceEvents.map { coreEvent ->
            val schedule = realm.where(UploadSchedule::class.java).equalTo("coreEvent.id", coreEvent.uuid).findFirst()!!
            ScheduleEvent(coreEvent.uuid, coreEvent.timestamp, schedule.scheduleType.mode)
        }
    }

    /**
     * Accumulator for summing the day's counters in one reduce.
     */
    private data class Totals(val numFiles: Int, val numBytes: Long)

    /**
     * Reads EventCounter rows directly from the realm rather than from events, filtered only by
     * the linked core event's createdAt, not by type. All counters for the day collapse into one
     * DurationEvent, identified by the newest counter's core event. Example: counters of 2 and 3
     * give 5 files.
     */
    private fun cleanupItems( dayIndex: Int, now: MomentInTime, events: RealmResults<CoreEvent> ) : List<LogbookEvent> {
        val day = dayPeriod(dayIndex, now)
        val theCounters = realm.where(EventCounter::class.java)
            .greaterThanOrEqualTo("coreEvent.createdAt", day.first)
            .lessThanOrEqualTo("coreEvent.createdAt", day.last)
            .sort("coreEvent.createdAt", Sort.DESCENDING).findAll()
        if (theCounters.isNotEmpty()) {
            // reduce throws on an empty list, which the isNotEmpty guard rules out.
            val totals = theCounters.map { Totals(it.count, it.timestamp) }.reduce { acc, t -> Totals(acc.numFiles + t.numFiles, acc.numBytes + t.numBytes) }
            // Index 0 is the newest counter because of the descending sort above.
            val theCoreEvent = theCounters[0]!!.coreEvent!!
            // Counters that sum to zero files produce no entry even though rows exist.
            return if (totals.numFiles == 0)
                emptyList()
            else
                listOf(DurationEvent(theCoreEvent.uuid, theCoreEvent.timestamp, totals.numFiles, totals.numBytes))
        }
        return emptyList()
    }

    /**
     * Both day bounds are inclusive. An unexecuted query is returned, so callers can choose
     * count(), findAll() or add a sort.
     */
    private fun queryEventsOfType(dayIndex: Int, now: MomentInTime, type: CoreEvent.EventType, events: RealmResults<CoreEvent>) : RealmQuery<CoreEvent> {
        val day = dayPeriod(dayIndex, now)

        return events.where()
            .equalTo("type", type.value)
            .greaterThanOrEqualTo("createdAt", day.first)
            .lessThanOrEqualTo("createdAt", day.last)
    }

    /**
     * Matches rows whose type is any of the given values, so photos and videos are ranked
     * together.
     */
    private fun queryEventsOfTypes(dayIndex: Int, now: MomentInTime, types: List<CoreEvent.EventType>, events: RealmResults<CoreEvent>) : RealmQuery<CoreEvent> {
        val day = dayPeriod(dayIndex, now)
        return events.where()
            .`in`("type", types.map { it.value }.toTypedArray())
            .greaterThanOrEqualTo("createdAt", day.first)
            .lessThanOrEqualTo("createdAt", day.last)
    }

    /**
     * Uses the default time zone to find local midnight and 23:59:59.999 of now's day. Earlier
     * days shift both bounds back by whole 24-hour steps. Example: with dayIndex 2, both ends move
     * back by 172,800,000 ms.
     */
    private fun dayPeriod(dayIndex: Int, now: MomentInTime): SlidingTimeRange {
        val nowCalendar = Calendar.getInstance()
        nowCalendar.time = Date(now)
        nowCalendar.set(Calendar.HOUR_OF_DAY, 0)
        nowCalendar.set(Calendar.MINUTE, 0)
        nowCalendar.set(Calendar.SECOND, 0)
        nowCalendar.set(Calendar.MILLISECOND, 0)
        val startOfThisDay = nowCalendar.time.time
        nowCalendar.set(Calendar.HOUR_OF_DAY, 23)
        nowCalendar.set(Calendar.MINUTE, 59)
        nowCalendar.set(Calendar.SECOND, 59)
        nowCalendar.set(Calendar.MILLISECOND, 999)
        val endOfThisDay = nowCalendar.time.time

        // Today's range stops at now rather than at the end of the day.
        return if (dayIndex == 0) {
            SlidingTimeRange(startOfThisDay, now)
        } else {
            // 1000 * 60 * 60 * 24 = 86,400,000 ms.
            val oneDay = 1000L * 60L * 60L * 24L
            val daysOffset = oneDay * dayIndex
            SlidingTimeRange(startOfThisDay - daysOffset, endOfThisDay - daysOffset)
        }
    }

    /**
     * Swapping the arguments to compareValues reverses the natural order, so larger timestamps
     * come first.
     */
    private class NewestLogFirst: Comparator<LogbookEvent> {

        override fun compare(first: LogbookEvent, second: LogbookEvent): Int {
            return compareValues(second.timestamp, first.timestamp)
        }

    }

}
