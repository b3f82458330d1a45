/*
 * Streams the device's raw contacts to an RxJava emitter in chunks of at most 500, each chunk sent
 * as one list of ContactItem built from raw contact rows and their detail rows in the contacts
 * provider. subscribe drives the loop. loadRawContacts reads the next slice of non-deleted raw
 * contacts into a map keyed by raw contact id, loadDetails runs one Data query per detail kind and
 * fills matching map entries, and ContactConverter turns each entry into an item. The counters
 * loadedCount, totalCount and chunkIndex are instance fields written by loadRawContacts and read
 * by subscribe, updateProgress and the log lines, so two subscriptions running on one instance at
 * once would share them. After every emitted chunk a loaded fraction goes to the progress stream.
 * An InterruptController is polled between steps so the load can stop early and complete without
 * emitting the half-built chunk.
 */
package com.evsatro.cloudikecontacts.core.tools;

import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.evsatro.logging.Logger;
import com.evsatro.logging.Logger2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

/**
 * As an ObservableOnSubscribe, its subscribe does all loading on whatever thread calls it and
 * returns only after every chunk has been emitted or the load has been interrupted.
 */
public final class ContactsLoaderOnSubscribe implements ObservableOnSubscribe {

    /**
     * A Companion instance with no members; the loader keeps no state in it.
     */
    public static final Companion Companion = new Companion();
    /**
     * Polled after every detail query and again after each chunk's details are loaded; a true
     * answer ends the load with onComplete rather than an error.
     */
    private final InterruptController interruptedController;
    /**
     * Writable side of the progress stream. Only updateProgress pushes to it, and nothing in this
     * class completes or fails it, so progress subscribers are not told when the load ends.
     */
    private final Subject<Float> progressSubject;
    /**
     * Read-only view of the same subject, returned by getProgress. Because it is a PublishSubject,
     * a listener only sees fractions pushed after it subscribes, so it must subscribe before
     * loading starts to catch the first chunk's value.
     */
    private final Observable<Float> progress;
    /**
     * Rows read into the latest chunk, from 1 to 500. It is set to 0 when a non-empty raw contact
     * query starts and is read only by the chunk log line.
     */
    private int chunkIndex;
    /**
     * Raw contacts read so far across all chunks. It is both the cursor position where the next
     * chunk starts and the value the loop compares with totalCount to stop.
     */
    private int loadedCount;
    /**
     * Row count of the latest raw contact query, refreshed on every chunk because the query is
     * rerun each time. It keeps its earlier value when a query returns no rows.
     */
    private int totalCount;
    /**
     * Emitter of the running subscription, kept in a field so subscribe can send onNext and
     * onComplete through it.
     */
    private ObservableEmitter<List<ContactItem>> emitter;

    /**
     * Each value is loadedCount / totalCount at the moment a chunk is emitted.
     */
    public final Observable<Float> getProgress() {
        return progress;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * The subject is created once per loader, so every subscribe on this instance reports through
     * the same progress stream.
     */
    public ContactsLoaderOnSubscribe(InterruptController interruptedController) {
        this.interruptedController = interruptedController;
        PublishSubject<Float> publishSubject = PublishSubject.create();
        Subject<Float> subject = (Subject<Float>) publishSubject;
        this.progressSubject = subject;
        this.progress = subject;
    }

    @Override
    public void subscribe(ObservableEmitter e) {
        this.emitter = e;
        // Resetting loadedCount makes each subscription start from the first raw contact.
        // totalCount is not reset here; the first chunk query refreshes it.
        this.loadedCount = 0;
        // One converter is reused for every chunk.
        ContactConverter rawToConvert = new ContactConverter();
        // The same list instance is cleared and refilled for each chunk and passed to onNext every
        // time, so a consumer that keeps the reference sees its contents replaced when the next
        // chunk starts.
        ArrayList contactList = new ArrayList();
        float totalTime = 0.0f;
        // A do-while, so at least one chunk is always read and emitted. With no raw contacts on a
        // fresh instance, the first chunk is an empty list, both counters are 0, and the loop ends
        // after it. Otherwise the loop stops once loadedCount equals the totalCount from the
        // latest query.
        do {
            long chunkStart = System.currentTimeMillis();
            contactList.clear();
            // Reads up to 500 raw contacts starting at position loadedCount. As a side effect it
            // advances loadedCount and refreshes totalCount.
            Map<String, RawContact> rawContacts = this.loadRawContacts();
            // Fills the map entries in place and returns early if an interrupt is seen.
            this.loadDetails(rawContacts);
            // Checked after loadDetails, so an interruption during any detail query drops the
            // partly filled chunk. onComplete is sent, nothing from this chunk is emitted, and
            // earlier chunks stay delivered.
            if (interruptedController.isInterrupted()) {
                ObservableEmitter<List<ContactItem>> activeEmitter = this.emitter;
                activeEmitter.onComplete();
                return;
            }
            // The map is a HashMap, so items within a chunk do not follow raw contact id order.
            for (RawContact entry : rawContacts.values()) {
                contactList.add(rawToConvert.toContactItem(entry));
            }
            // Progress is pushed before the chunk is emitted, so a listener sees this chunk's
            // fraction ahead of its data.
            this.updateProgress();
            ObservableEmitter<List<ContactItem>> activeEmitter = this.emitter;
            activeEmitter.onNext(contactList);
            // The elapsed time covers the raw query, all detail queries, conversion and the onNext
            // call.
            long chunkTime = System.currentTimeMillis() - chunkStart;
            totalTime += (float) chunkTime;
            Logger logger = Logger2.getLogger();
            StringBuilder message = (new StringBuilder()).append("Fetch chunk progress - ");
            double loaded = (double) this.loadedCount;
            double chunkSize = 500.0D;
            // The chunk number comes from the running count. For example, loadedCount 1000 gives
            // ceil(1000 / 500.0) = 2, and loadedCount 1234 gives ceil(2.468) = 3.
            message = message.append((int) Math.ceil(loaded / chunkSize)).append(" from ");
            double total = (double) this.totalCount;
            // "Chunk size" prints chunkIndex, the rows read in this chunk. For 1234 contacts the
            // three log lines read 1 from 3, 2 from 3 and 3 from 3, with sizes 500, 500 and 234.
            // Time is whole seconds from long division, so 999 ms shows as 0 and 1999 ms as 1.
            logger.log("ContactsLoaderOnSubs", message.append((int) Math.ceil(total / chunkSize)).append("| Chunk size - ").append(this.chunkIndex).append("| Time spent - ").append((int) (chunkTime / 1000L)).append(" sec").toString());
        } while (this.totalCount != this.loadedCount);
        Logger logger = Logger2.getLogger();
        StringBuilder message = (new StringBuilder()).append("Fetch chunk completed. Time spent - ");
        // Total time converted from milliseconds to fractional seconds.
        float totalSeconds = totalTime / (float) 1000;
        message = message.append(totalSeconds).append(" sec. Total contacts - ").append(this.totalCount).append(". Average chunk time - ");
        double total = (double) this.totalCount;
        double chunkSize = 500.0D;
        // Average seconds per chunk is total milliseconds divided by the chunk count
        // ceil(totalCount / 500), then by 1000. For example, 6000 ms over 1234 contacts gives 6000
        // / 3 / 1000 = 2.0.
        logger.log("ContactsLoaderOnSubs", message.append(totalTime / Math.ceil(total / chunkSize) / 1000).append(" sec").toString());
        // Normal completion after the last chunk; the interrupted path completes earlier, at the
        // check inside the loop.
        ObservableEmitter<List<ContactItem>> activeEmitter = this.emitter;
        activeEmitter.onComplete();
    }

    /**
     * Queries all non-deleted raw contacts ordered by _id and returns the next chunk as a map from
     * raw contact id to a new RawContact holding only id, account type and account name. The whole
     * table is queried on every call and the cursor is moved to loadedCount. The fixed _id order
     * is what keeps consecutive chunks from overlapping or skipping rows while the table does not
     * change.
     */
    private final Map<String, RawContact> loadRawContacts() {
        Uri contentUri = ContactsContract.RawContacts.CONTENT_URI;
        // Cursor indexes below follow this array: 0 is the id, 2 the account type and 3 the
        // account name.
        String[] projection = new String[]{"_id", "contact_id", "account_type", "account_name"};
        HashMap<String, RawContact> contactMap = new HashMap<>();
        // A null cursor or an empty result leaves the map empty and the counters unchanged.
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, "deleted = 0", null, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                // Counts rows in this chunk; the loop below stops when it reaches 500.
                this.chunkIndex = 0;
                this.totalCount = it.getCount();

                // Continue after the raw contacts read in earlier chunks, at most 500 per chunk
                it.moveToPosition(this.loadedCount);
                // The loop condition increments chunkIndex before calling moveToNext, so after the
                // 500th row it stops without moving the cursor further. For 1234 rows with
                // loadedCount 1000, reading starts at position 1000. chunkIndex climbs to 234,
                // moveToNext fails after position 1233, and loadedCount ends at 1234.
                do {
                    String id = it.getString(0);
                    RawContact contact = new RawContact();
                    contact.setId(id);
                    contact.setAccountType(it.getString(2));
                    contact.setAccountName(it.getString(3));
                    // Keyed by the _id string; detail rows find their raw contact by reading
                    // raw_contact_id as a string and looking it up here.
                    contactMap.put(id, contact);
                    // Incremented per row, so the next call resumes at the following position and
                    // subscribe can compare the count with totalCount.
                    ++this.loadedCount;
                } while (++this.chunkIndex < 500 && it.moveToNext());
            }
        } catch (Throwable error) {
            // On failure the cursor is closed in this finally with the error as cause, so an error
            // while closing is attached to it instead of replacing it. The original error is then
            // rethrown out of subscribe.
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        // Close on the normal path. The failure path never reaches this line because the error is
        // rethrown above, so the cursor is closed once either way. closeFinally also accepts a
        // null cursor.
        CloseableKt.closeFinally(closeable, cause);

        return contactMap;
    }

    /**
     * Runs thirteen detail loaders in a fixed order. Each queries one Data mime type across the
     * whole provider and attaches rows only to raw contacts in this chunk's map. The interrupt
     * flag is polled after every loader, so a stop request takes effect at the next boundary; a
     * query already running is not cut short.
     */
    private final void loadDetails(Map<String, RawContact> rawContacts) {
        // An empty chunk skips all thirteen queries.
        if (!rawContacts.isEmpty()) {

            // Each loader scans every row of its kind in the provider, not only this chunk's rows,
            // so the cost of one chunk grows with the total number of detail rows.
            loadNames(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadPhones(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadEmails(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadOrganizations(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadNicknames(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadNotes(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadPhotos(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadIms(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadAddresses(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadEvents(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadSipAddresses(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            loadRelations(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }

            // After the last loader this check only ends the method; subscribe's own check then
            // decides whether the chunk is emitted.
            loadWebsites(rawContacts);
            if (interruptedController.isInterrupted()) {
                return;
            }
        }
    }

    /**
     * Pushes loadedCount / totalCount as a float, for example 500 / 1234 ≈ 0.405, then 1000 / 1234
     * ≈ 0.810, then 1.0. With no raw contacts on a fresh instance both counts are 0, and float
     * division gives NaN rather than throwing.
     */
    private final void updateProgress() {
        float fraction = (float) this.loadedCount / (float) this.totalCount;
        this.progressSubject.onNext(fraction);
    }

    /**
     * Fills the single-valued name fields from structured name rows. When a raw contact has
     * several such rows, each later row overwrites the earlier one. No sort order is given, so the
     * provider's row order decides which one stays.
     */
    private final void loadNames(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        // In the platform's structured name kind, data1 is the display name, data2 given, data3
        // family, data4 prefix, data5 middle, data6 suffix, and data7 to data9 the phonetic given,
        // middle and family names. phonetic_name takes index 7, so those three phonetic parts are
        // read from indexes 8 to 10.
        String[] projection = new String[]{"raw_contact_id", "data1", "data2", "data3", "data4", "data5", "data6", "phonetic_name", "data7", "data8", "data9"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/name"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    // Rows of raw contacts outside this chunk are skipped.
                    if (rawContact != null) {

                        rawContact.setDisplayName(it.getString(1));
                        rawContact.setGivenName(it.getString(2));
                        rawContact.setFamilyName(it.getString(3));
                        rawContact.setPrefix(it.getString(4));
                        rawContact.setMiddleName(it.getString(5));
                        rawContact.setSuffix(it.getString(6));
                        rawContact.setPhoneticName(it.getString(7));
                        rawContact.setPhoneticGivenName(it.getString(8));
                        rawContact.setPhoneticMiddleName(it.getString(9));
                        rawContact.setPhoneticFamilyName(it.getString(10));
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                // The same close-on-failure pattern as loadRawContacts: the cursor closes once,
                // and the error goes on to the caller.
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Appends one Phone per phone row to the raw contact's list. Sorting by _id gives each list a
     * fixed order instead of the provider's default order.
     */
    private final void loadPhones(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data2", "data1", "data3", "is_primary", "is_super_primary", "_id"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/phone_v2"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {
                        // Arguments are data2 type, data1 number and data3 label, then is_primary
                        // and is_super_primary turned into booleans by comparing with 0.
                        RawContact.Phone phone = new RawContact.Phone(it.getInt(1), it.getString(2), it.getString(3), it.getInt(4) != 0, it.getInt(5) != 0);
                        rawContact.getPhones().add(phone);
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Same shape as loadPhones for email rows: data2 type, data1 address, data3 label and the two
     * primary flags, appended in _id order.
     */
    private final void loadEmails(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data2", "data1", "data3", "is_primary", "is_super_primary", "_id"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/email_v2"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {
                        RawContact.Email email = new RawContact.Email(it.getInt(1), it.getString(2), it.getString(3), it.getInt(4) != 0, it.getInt(5) != 0);
                        rawContact.getEmails().add(email);
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Single-valued like the names: company from data1, department from data5, title from data4
     * and phonetic company name from data8. A later organization row for the same raw contact
     * replaces the earlier values.
     */
    private final void loadOrganizations(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data1", "data5", "data4", "data8"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/organization"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
        Throwable cause = null;

        try {
            Cursor cursor = (Cursor) closeable;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String rawId = cursor.getString(0);
                    RawContact rawContact = rawContacts.get(rawId);
                    if (rawContact != null) {

                        rawContact.setCompany(cursor.getString(1));
                        rawContact.setDepartment(cursor.getString(2));
                        rawContact.setJobTitle(cursor.getString(3));
                        rawContact.setPhoneticCompanyName(cursor.getString(4));
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Nickname rows are split by their data2 type into separate single-valued fields.
     */
    private final void loadNicknames(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data1", "data2"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/nickname"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {

                        // Types 1, 3, 4 and 5 map to nickname, maiden name, short name and
                        // initials. Any other type, such as 2 or a custom 0, is dropped, and two
                        // rows of the same type leave the later one.
                        switch (it.getInt(2)) {
                            case 1:
                                rawContact.setNickname(it.getString(1));
                                break;
                            case 3:
                                rawContact.setMaidenName(it.getString(1));
                                break;
                            case 4:
                                rawContact.setShortName(it.getString(1));
                                break;
                            case 5:
                                rawContact.setInitials(it.getString(1));
                        }
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Stores data1 as the note; with several note rows only the last one read remains.
     */
    private final void loadNotes(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data1"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/note"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
        Throwable cause = null;

        try {
            Cursor cursor = (Cursor) closeable;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String rawId = cursor.getString(0);
                    RawContact rawContact = rawContacts.get(rawId);
                    if (rawContact != null) {

                        rawContact.setNote(cursor.getString(1));
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Sets one photo byte array per raw contact: either the thumbnail blob stored in the Data row,
     * or the full-size display photo read through the provider.
     */
    private final void loadPhotos(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data14", "data15"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/photo"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
        Throwable cause = null;

        try {
            Cursor cursor = (Cursor) closeable;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String rawId = cursor.getString(0);
                    RawContact rawContact = rawContacts.get(rawId);
                    if (rawContact == null) {
                        continue;
                    }

                    // Without a photo file id only the thumbnail blob is stored
                    if (cursor.isNull(1)) {
                        // The data15 blob can itself be null, which leaves the photo null.
                        rawContact.setPhoto(cursor.getBlob(2));
                        continue;
                    }

                    // A photo file id means a full-size display photo is available
                    Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
                    // Appends the raw contact id parsed as a long, then the display_photo segment,
                    // to the RawContacts URI.
                    Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(rawContactUri, Long.parseLong(rawId)), "display_photo");
                    AssetFileDescriptor fd = null;
                    FileInputStream fis = null;

                    try {
                        // Opened read-only. A null descriptor leads to a null stream, which sets
                        // the photo to null.
                        fd = ContactManager.instance.getContext().getContentResolver().openAssetFileDescriptor(uri, "r");
                        if (fd != null) {
                            fis = fd.createInputStream();
                        } else {
                            fis = null;
                        }

                        // Reads the whole stream into memory, so the photo holds the full-size
                        // image bytes.
                        rawContact.setPhoto(fis != null ? ByteStreamsKt.readBytes(fis) : null);
                    } catch (Exception e) {
                        Logger2.getLogger().log("ContactsLoader", "Read high-res photo error", e);
                    } finally {
                        // The stream is closed before its descriptor. A close failure is logged
                        // and does not stop the loop.
                        try {
                            if (fis != null) {
                                fis.close();
                            }

                            if (fd != null) {
                                fd.close();
                            }
                        } catch (IOException ioException) {
                            Logger2.getLogger().log("ContactsLoader", "populatePhoto> closeStreams error", ioException);
                        }

                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Appends one InstantMessage per row in _id order, from data2 type, data1 handle, data3 label,
     * data5 protocol as an int and data6 custom protocol. The argument order differs from the
     * projection order, so the cursor indexes decide which value goes where.
     */
    private final void loadIms(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data1", "data2", "data3", "data5", "data6", "_id"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/im"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {
                        RawContact.InstantMessage messenger = new RawContact.InstantMessage(it.getInt(2), it.getString(1), it.getString(3), it.getInt(4), it.getString(5));
                        rawContact.getInstantMessages().add(messenger);
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Appends one Address per row in _id order: data2 type, data1 formatted address and data3
     * label, then street, PO box, neighborhood, city, region, postcode and country from data4
     * through data10.
     */
    private final void loadAddresses(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data2", "data1", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "_id"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/postal-address_v2"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {
                        RawContact.Address address = new RawContact.Address(it.getInt(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6), it.getString(7), it.getString(8), it.getString(9), it.getString(10));
                        rawContact.getAddresses().add(address);
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Appends one Event per row in _id order, built from data2 type, data1 start date and data3
     * label.
     */
    private final void loadEvents(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data2", "data1", "data3", "_id"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/contact_event"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {
                        RawContact.Event event = new RawContact.Event(it.getInt(1), it.getString(2), it.getString(3));
                        rawContact.getEvents().add(event);
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Same layout as events for SIP address rows: data2 type, data1 address and data3 label.
     */
    private final void loadSipAddresses(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data2", "data1", "data3", "_id"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/sip_address"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {
                        RawContact.SipAddress sip = new RawContact.SipAddress(it.getInt(1), it.getString(2), it.getString(3));
                        rawContact.getSipAddresses().add(sip);
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Same layout for relation rows: data2 type, data1 related name and data3 label.
     */
    private final void loadRelations(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data2", "data1", "data3", "_id"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/relation"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {
                        RawContact.Relation relation = new RawContact.Relation(it.getInt(1), it.getString(2), it.getString(3));
                        rawContact.getRelations().add(relation);
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Appends one Website per row in _id order. The projection lists data1 before data2, so type
     * is read from index 2 and the URL from index 1, which passes the type first as the other list
     * loaders do.
     */
    private final void loadWebsites(Map<String, RawContact> rawContacts) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{"raw_contact_id", "data1", "data2", "data3", "_id"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/website"};
        String selection = "mimetype = ?";
        Closeable closeable = (Closeable) ContactManager.instance.getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, "_id ASC");
        Throwable cause = null;

        try {
            Cursor it = (Cursor) closeable;
            if (it != null && it.getCount() > 0) {
                while (it.moveToNext()) {
                    String rawId = it.getString(0);
                    RawContact rawContact = (RawContact) rawContacts.get(rawId);
                    if (rawContact != null) {
                        RawContact.Website url = new RawContact.Website(it.getInt(2), it.getString(1), it.getString(3));
                        rawContact.getWebsites().add(url);
                    }
                }
            }
        } catch (Throwable error) {
            try {
                cause = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        }
        CloseableKt.closeFinally(closeable, cause);
    }

}
