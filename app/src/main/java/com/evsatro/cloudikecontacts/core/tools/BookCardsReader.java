/*
 * Reads a whole JSON file of book cards into memory and parses it with Gson as a list, using
 * BookCardDeserializer for each element. Entries that the deserializer rejects come back as null
 * and are dropped, so the returned list holds only parsed cards, in file order.
 */
package com.evsatro.cloudikecontacts.core.tools;

import com.evsatro.cloudikecontacts.core.dto.BookContactCard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class BookCardsReader {

    private final File file;

    /**
     * Reads the whole file as UTF-8, and a missing file surfaces as FileNotFoundException. If Gson
     * returns null for the whole document, the null check below throws instead of returning an
     * empty list.
     */
    public final List<BookContactCard> readCards() throws FileNotFoundException {
        String json = FilesKt.readText(this.file, Charsets.UTF_8);
        Type listType = new BookCardListTypeToken().getType();
        Type type = new BookCardTypeToken().getType();
        // A new Gson is built on each call. The adapter is keyed by the BookContactCard type, so
        // it applies to every element of the list.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new BookCardDeserializer())
                .create();
        List cards = (List)gson.fromJson(json, listType);
        Intrinsics.checkExpressionValueIsNotNull(cards, "cards");
        Iterable cardItems = (Iterable)cards;
        Collection nonNullCards = (Collection)(new ArrayList());
        Iterator iterator = cardItems.iterator();

        // For example, a file with three entries whose second entry is malformed returns a list of
        // two, the first and the third.
        while(iterator.hasNext()) {
            Object element = iterator.next();
            BookContactCard card = (BookContactCard)element;
            if (card != null) {
                nonNullCards.add(element);
            }
        }

        return (List)nonNullCards;
    }

    public BookCardsReader(File sourceFile) {
        super();
        Intrinsics.checkParameterIsNotNull(sourceFile, "sourceFile");
        file = sourceFile;
    }

}
