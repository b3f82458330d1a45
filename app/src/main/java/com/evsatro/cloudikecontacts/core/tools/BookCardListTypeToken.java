/*
 * Captures the generic type List<BookContactCard> through a TypeToken subclass, so Gson can parse
 * a JSON array into that list.
 */
package com.evsatro.cloudikecontacts.core.tools;

import com.evsatro.cloudikecontacts.core.dto.BookContactCard;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class BookCardListTypeToken extends TypeToken<List<BookContactCard>> {
    BookCardListTypeToken() { }
}
