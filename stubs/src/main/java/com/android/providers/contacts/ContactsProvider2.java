/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which is part of
 * the phone and absent under Robolectric. Keeps raw contacts and their data rows in memory, as the
 * app's loader reads them and its restorer writes them: inserts (also through applyBatch with back
 * references), queries of "column = ?" conditions joined by AND, ordered by _id, and deletes, which
 * mark a raw contact deleted as the real provider does for a non-sync caller. No photo files.
 * Tests register it with Robolectric.setupContentProvider(ContactsProvider2.class, "com.android.contacts").
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsProvider2 extends ContentProvider {

    private final Map<Long, Map<String, Object>> rawContacts = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** raw_contacts or data, with the row id when the path names one. */
    private Map<Long, Map<String, Object>> table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if ("raw_contacts".equals(first)) return rawContacts;
        if ("data".equals(first)) return data;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static Long rowId(Uri uri) {
        return uri.getPathSegments().size() > 1 ? Long.valueOf(uri.getPathSegments().get(1)) : null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Map<Long, Map<String, Object>> table = table(uri);
        long id = nextId++;
        Map<String, Object> row = new LinkedHashMap<>();
        if (table == rawContacts) {
            row.put("contact_id", id);
            row.put("deleted", 0);
        } else {
            row.put("is_primary", 0);
            row.put("is_super_primary", 0);
        }
        for (String key : values.keySet()) row.put(key, values.get(key));
        row.put("_id", id);
        table.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
        if (sortOrder != null && sortOrder.trim().toLowerCase().startsWith("_id desc")) java.util.Collections.reverse(rows);
        String[] columns = projection;
        if (columns == null) {
            Set<String> all = new LinkedHashSet<>();
            for (Map<String, Object> row : rows) all.addAll(row.keySet());
            columns = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
        for (Map<String, Object> row : rows) {
            for (String key : values.keySet()) row.put(key, values.get(key));
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Map<Long, Map<String, Object>> table = table(uri);
        List<Map<String, Object>> rows = select(uri, selection, selectionArgs);
        for (Map<String, Object> row : rows) {
            if (table == rawContacts) {
                row.put("deleted", 1);
            } else {
                table.remove(((Number) row.get("_id")).longValue());
            }
        }
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Rows of the URI's table that meet every "column = ?" or "column = value" term. */
    private List<Map<String, Object>> select(Uri uri, String selection, String[] selectionArgs) {
        Map<Long, Map<String, Object>> table = table(uri);
        Long id = rowId(uri);
        List<String[]> terms = new ArrayList<>();
        int arg = 0;
        if (selection != null && !selection.trim().isEmpty()) {
            for (String term : selection.split("(?i)\\s+AND\\s+")) {
                String[] parts = term.trim().replaceAll("^\\(|\\)$", "").split("\\s*=\\s*", 2);
                if (parts.length != 2) throw new IllegalArgumentException("Unsupported selection: " + selection);
                String value = parts[1].equals("?") ? selectionArgs[arg++] : parts[1].replaceAll("^'|'$", "");
                terms.add(new String[]{parts[0], value});
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table.values()) {
            if (id != null && ((Number) row.get("_id")).longValue() != id) continue;
            boolean match = true;
            for (String[] term : terms) {
                Object value = row.get(term[0]);
                if (value == null || !String.valueOf(value).equals(term[1])) match = false;
            }
            if (match) rows.add(row);
        }
        return rows;
    }
}
