/*
 * Gson deserializer that reads a book card stored as a two-element JSON array, a hash string
 * followed by the card object, into a BookContactCard. Any failure is logged and returned as null
 * instead of thrown, so one bad entry does not stop the surrounding list from being parsed;
 * BookCardsReader registers this deserializer and then drops the nulls.
 */
package com.evsatro.cloudikecontacts.core.tools;

import com.evsatro.cloudikecontacts.core.dto.BookContactCard;
import com.evsatro.logging.Logger2;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

final class BookCardDeserializer implements JsonDeserializer<BookContactCard> {

    public BookCardDeserializer() {
    }

    @Override
    public BookContactCard deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return this.parseBookCard(json, typeOfT, context); }

    public final BookContactCard parseBookCard(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        Intrinsics.checkParameterIsNotNull(typeOfT, "typeOfT");
        Intrinsics.checkParameterIsNotNull(context, "context");

        try {
            // The expected shape is an array holding a string and then an object. A non-array
            // element, a short array or a non-string first item throws and lands in the catch; for
            // example, an array holding only a hash fails at tuple.get(1).
            JsonArray tuple = json.getAsJsonArray();
            JsonElement first = (JsonElement)tuple.get(0);
            Intrinsics.checkExpressionValueIsNotNull(first, "tuple[0]");
            String hash = first.getAsString();
            // The inner object is passed back to Gson's context as the concrete BookCard class, so
            // its fields are read by Gson's other adapters and not by this one.
            Object parsed = context.deserialize((JsonElement)tuple.get(1), BookContactCard.BookCard.class);
            Intrinsics.checkExpressionValueIsNotNull(parsed, "context.deserialize(tupl…ard.BookCard::class.java)");
            BookContactCard.BookCard rec = (BookContactCard.BookCard)parsed;
            Intrinsics.checkExpressionValueIsNotNull(hash, "hash");
            return new BookContactCard(hash, rec);
        } catch (Exception e) {
            Logger2.getLogger().error("BookCardsParser", "deserialize> error: " + e);
            return null;
        }
    }
}
