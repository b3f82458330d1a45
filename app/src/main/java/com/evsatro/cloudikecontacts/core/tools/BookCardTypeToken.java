/*
 * Captures the BookContactCard type so the custom deserializer can be registered for exactly that
 * type.
 */
package com.evsatro.cloudikecontacts.core.tools;

import com.evsatro.cloudikecontacts.core.dto.BookContactCard;

import com.google.gson.reflect.TypeToken;

public final class BookCardTypeToken extends TypeToken<BookContactCard> {
    BookCardTypeToken() { }
}
