/*
 * Keeps media rows in an in-memory list and answers the Bundle form of query from them; the string
 * form is refused. add appends a row whose values follow the order of COLUMNS, so every column
 * name maps to an array index through COLUMNS.indexOf. query filters by the URI's media kind and
 * the selection terms, sorts, cuts a page by offset and limit, and copies the requested columns
 * into a MatrixCursor. register must run before the app's queries can reach the provider. add and
 * query are synchronized on the instance, so rows are never added while a query walks them.
 */
package com.evsatro.cloudikephotos.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test-only stand-in for the device's media provider (authority "media"), which Robolectric lacks:
 * the image and video rows the media scanner would write, queried with Android 11's paging
 * arguments (selection of "column >= ?" terms, one sort column, limit and offset).
 */
public class GalleryProvider extends ContentProvider {
    /**
     * The position of each name is the index of its value in a row array: add must write values in
     * exactly this order, and query finds selection, sort and projection columns by it.
     */
    private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "mime_type", "bucket_id", "bucket_display_name",
            "date_modified", "date_added", "datetaken", "width", "height", "_size");
    /**
     * Rows in insertion order, with ids rising along it, so the default _id sort returns them in
     * the order of the add calls.
     */
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Pre-incremented in add, so the first row gets id 1.
     */
    private long lastId;

    /**
     * Creates the provider through Robolectric and attaches it under the media authority, so
     * queries the app sends to that authority reach this instance.
     */
    public static GalleryProvider register() {
        return Robolectric.buildContentProvider(GalleryProvider.class).create("media").get();
    }

    /** Adds the row the media scanner writes for a file of a folder (its bucket). */
    public synchronized long add(File file, String mime, long takenAt, int width, int height) {
        // The parent folder is the bucket: its path's hashCode, as a string, becomes the bucket id
        // and its name the display name, so every file of one folder shares one bucket.
        File folder = file.getParentFile();
        // lastModified is in milliseconds and is stored in seconds for both dates, while datetaken
        // keeps takenAt as given; for example 1600000000123 becomes 1600000000.
        rows.add(new Object[]{++lastId, file.getPath(), mime, String.valueOf(folder.getPath().hashCode()), folder.getName(),
                file.lastModified() / 1000, file.lastModified() / 1000, takenAt, width, height, file.length()});
        return lastId;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        boolean video = uri.getPathSegments().get(1).equals("video");
        String selection = args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        String[] values = args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : rows) {
            // Keeps video rows for a URI whose second path segment is video, and every other row
            // for any other URI; a row's kind comes from its mime type prefix.
            if (((String) row[2]).startsWith("video") != video) continue;
            boolean match = true;
            if (selection != null) {
                // Only the first word of each term is read, and it is always compared with >=,
                // whatever operator the term names. Term i takes selection argument i, so the
                // arguments must come in term order.
                String[] terms = selection.split(" AND ");
                for (int i = 0; i < terms.length; i++) {
                    int column = COLUMNS.indexOf(terms[i].split(" ")[0]);
                    // Example: 'date_modified >= ? AND _id >= ?' with arguments 1600000000 and 3
                    // keeps a row only if both values reach those bounds; once one term fails, &=
                    // keeps match false.
                    match &= ((Number) row[column]).longValue() >= Long.parseLong(values[i]);
                }
            }
            if (match) found.add(row);
        }
        // The sort order is 'column' or 'column DESC'; with no sort argument, rows go by _id
        // ascending.
        String[] order = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "_id").split(" ");
        int sortColumn = COLUMNS.indexOf(order[0]);
        // Compares raw values by their own natural order: numbers numerically, strings such as
        // _data lexically.
        Comparator<Object[]> byColumn = (a, b) -> ((Comparable) a[sortColumn]).compareTo(b[sortColumn]);
        // Any second word other than DESC sorts ascending; List.sort is stable, so ties keep
        // insertion order.
        found.sort(order.length > 1 && order[1].equals("DESC") ? byColumn.reversed() : byColumn);
        // Clamped to the match count, so an offset past the end gives an empty page rather than a
        // range error.
        int offset = Math.min(args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0), found.size());
        // No limit means all remaining matches. Example: 5 matches, offset 3, limit 10 give end =
        // min(13, 5) = 5, a page of two rows.
        int end = Math.min(offset + args.getInt(ContentResolver.QUERY_ARG_LIMIT, found.size()), found.size());
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : found.subList(offset, end)) {
            Object[] values2 = new Object[projection.length];
            // Looks each column up by name, so the cursor's columns follow the projection's order,
            // not the row's.
            for (int i = 0; i < projection.length; i++) values2[i] = row[COLUMNS.indexOf(projection[i])];
            cursor.addRow(values2);
        }
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Only the Bundle query is served; this form fails at once.
        throw new UnsupportedOperationException("paging goes in query arguments");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not kept; rows come only from add.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
