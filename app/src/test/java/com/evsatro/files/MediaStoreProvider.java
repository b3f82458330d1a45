/*
 * Test code creates it with register, which binds it to the "media" authority, seeds rows with
 * add, and checks has after the code under test deletes. Queries keep the rows of the requested
 * table that pass the selection, sort them, and copy the projected columns into a MatrixCursor.
 */
package com.evsatro.files;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test-only stand-in for the device's MediaStore (authority "media"), which Robolectric lacks.
 * Rows live in memory; queries take the selection the code passes ("col=v" / "col!=v" terms joined
 * by AND and OR, parentheses) and its "column DESC|ASC" order; rows are deleted by id.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * This list is also each row's layout: add writes values in this order and lookups use
     * indexOf, so a name that is not listed gives index -1 and throws.
     */
    private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "_display_name",
            "date_modified", "mime_type", "_size", "media_type", "datetaken");
    private final List<Object[]> rows = new ArrayList<>();
    private long lastId;

    public static MediaStoreProvider register() { return Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get(); }

    /** Adds the row the media scanner would write for this file and returns its id. */
    public synchronized long add(File file, String mime, long dateTaken) {
        // These are MediaStore's media_type codes: image 1, audio 2, video 3, anything else 0.
        int type = mime.startsWith("image") ? 1 : mime.startsWith("audio") ? 2 : mime.startsWith("video") ? 3 : 0;
        // date_modified is kept in seconds, so 1_234_567 ms becomes 1234. Ids are boxed as Long
        // and media_type as Integer, which the equals checks in has and query rely on.
        rows.add(new Object[] {++lastId, file.getPath(), file.getName(), file.lastModified() / 1000, mime,
                file.length(), type, dateTaken});
        return lastId;
    }

    public synchronized boolean has(long id) { return rows.stream().anyMatch(row -> row[0].equals(id)); }

    @Override public boolean onCreate() { return true; }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // This is the second path segment, e.g. "images" in external/images/media. "images" keeps
        // media_type 1, "video" keeps 3, and any other table keeps all rows.
        String table = uri.getPathSegments().get(1);
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : rows) {
            boolean inTable = table.equals("images") ? row[6].equals(1) : !table.equals("video") || row[6].equals(3);
            // args are never substituted, so a selection must carry literal values.
            if (inTable && (selection == null || matches(row, selection))) {
                found.add(row);
            }
        }
        if (sortOrder != null) {
            // "date_modified DESC" sorts by index 3 in reverse. Only the first column counts, and
            // any second word other than DESC sorts ascending.
            String[] order = sortOrder.split(" ");
            int col = COLUMNS.indexOf(order[0]);
            Comparator<Object[]> byCol = (a, b) -> ((Comparable) a[col]).compareTo(b[col]);
            found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byCol.reversed() : byCol);
        }
        String[] cols = projection != null ? projection : COLUMNS.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(cols);
        for (Object[] row : found) {
            Object[] values = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                values[i] = row[COLUMNS.indexOf(cols[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(Object[] row, String selection) {
        // Each " AND " clause must hold, and a clause holds if any of its " OR " terms does.
        // Parentheses are just dropped, so "a=1 AND b=2 OR c=3" reads as a=1 AND (b=2 OR c=3).
        for (String all : selection.split(" AND ")) {
            boolean any = false;
            for (String term : all.replaceAll("[()]", "").split(" OR ")) {
                String[] kv = term.trim().split("!?=");
                // Values are compared as text, so Integer 1 equals "1". "!=" inverts the result,
                // so a row with media_type 3 passes "media_type!=1".
                any |= term.contains("!=") != String.valueOf(row[COLUMNS.indexOf(kv[0])]).equals(kv[1]);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // Only the row whose id ends the URI is removed; selection and table are ignored, and
        // because ids are unique the result is 0 or 1.
        long id = ContentUris.parseId(uri);
        int before = rows.size();
        rows.removeIf(row -> row[0].equals(id));
        return before - rows.size();
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
