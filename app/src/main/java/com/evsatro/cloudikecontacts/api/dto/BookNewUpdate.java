/*
 * Describes an update for a book, with a version, a mode, cards and book ids, and streams it into
 * a JSON file. writeTo opens a UTF-8 JsonWriter on the file and writes the version, the mode and
 * the books array. It then fills the cards array from a ContactsLoaderOnSubscribe, serializing
 * each batch one contact at a time and passing loader progress to the caller. On a loader error,
 * the error is logged and rethrown, and the file is closed with any close failure attached as
 * suppressed.
 */
package com.evsatro.cloudikecontacts.api.dto;

import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.evsatro.cloudikecontacts.core.tools.ContactsLoaderOnSubscribe;
import com.evsatro.cloudikecontacts.core.tools.InterruptController;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.rxkotlin.SubscribersKt;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BookNewUpdate {

    @SerializedName("version")
    private final int version;

    @SerializedName("mode")
    private final String mode;

    /**
     * writeTo does not read this list, because the cards it writes come from the loader. equals,
     * hashCode and toString still include the list.
     */
    @SerializedName("cards")
    private final List<ContactItem> cards;

    @SerializedName("books")
    private final List<String> books;

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public BookNewUpdate(int version, String mode, List<ContactItem> cards, List<String> books) {
        this.version = version;
        this.mode = mode;
        this.cards = cards;
        this.books = books;
    }

    /**
     * Kotlin default-argument form: bit 1 of i2 replaces version with 2, and bit 8 replaces books
     * with null. str and list are taken as passed. Example: i2 = 9 gives version 2 and null books.
     */
    public BookNewUpdate(int i, String str, List list, List list2, int i2, DefaultConstructorMarker marker) {
        this((i2 & 1) != 0 ? 2 : i, str, list, (i2 & 8) != 0 ? null : list2);
    }

    public final void writeTo(File file, InterruptController interruptedController, Function1<? super Float, Unit> progress) throws FileNotFoundException, UnsupportedEncodingException {
        try {
            Gson gson = new GsonBuilder().create();
            CompositeDisposable disposables = new CompositeDisposable();
            ContactsLoaderOnSubscribe contactsLoader = new ContactsLoaderOnSubscribe(interruptedController);
            // Opening the file truncates it if it already exists. FileNotFoundException can come
            // from this step, and UnsupportedEncodingException from the charset name.
            Closeable closeable = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            Throwable closeError = null;
            try {
                JsonWriter writer = (JsonWriter) closeable;
                // Only progress values are forwarded to the caller.
                DisposableKt.plusAssign(disposables, contactsLoader.getProgress().subscribe(prog -> progress.invoke(prog)));
                writer.beginObject();
                writer.name("version").value(Integer.valueOf(version));
                writer.name("mode").value(mode);
                // A null books list still writes an empty array, so the books key is present in
                // either case.
                writer.name("books").beginArray();
                List local = books;
                if (local != null) {
                    Iterator it = local.iterator();
                    while (it.hasNext()) {
                        String str = (String) it.next();
                        writer.value(str);
                    }
                }
                writer.endArray();
                writer.name("cards").beginArray();
                // No scheduler is applied, so the loader's subscribe runs on this thread inside
                // subscribeBy below. The error check after subscribeBy depends on the loader
                // having emitted everything by then.
                Observable cardsObservable = Observable.create((ObservableOnSubscribe) contactsLoader);
                Function1<List<ContactItem>, Unit> onNext = items -> {
                    Iterator<ContactItem> it = items.iterator();
                    while (it.hasNext()) {
                        ContactItem contactItem = it.next();
                        // Each contact is written straight into the open cards array through the
                        // shared writer, rather than being collected first.
                        gson.toJson(contactItem, (Type) ContactItem.class, writer);
                    }
                    return Unit.INSTANCE;
                };
                Function0<Unit> onComplete = ContactFetchCompletedAction.INSTANCE;
                // Loader errors are logged by ContactFetchErrorHandler and rethrown, so a partial
                // card list is never sent.
                Throwable[] loadError = new Throwable[1];
                DisposableKt.plusAssign(disposables, SubscribersKt.subscribeBy(cardsObservable, (Function1<Throwable, Unit>) error -> {
                    ContactFetchErrorHandler.INSTANCE.invoke(error);
                    loadError[0] = error;
                    return Unit.INSTANCE;
                }, onComplete, onNext));
                if (loadError[0] != null) {
                    throw loadError[0];
                }
                writer.endArray().endObject().close();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                // Rethrowing inside a try whose finally calls closeFinally closes the writer.
                // Kotlin's closeFinally adds any failure from that close to th as a suppressed
                // exception.
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(closeable, th);
                }
            }
            CloseableKt.closeFinally(closeable, closeError);
        } catch (Throwable undeclared) {
            // sneakyThrow rethrows the original throwable without wrapping it, checked
            // IOExceptions included, even though the method declares only two checked types.
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj)
            if ((obj instanceof BookNewUpdate)) {
                BookNewUpdate bookNewUpdate = (BookNewUpdate) obj;
                // version is compared as an int, and the other three fields, cards included, are
                // compared null-safely.
                if (version != bookNewUpdate.version || !Intrinsics.areEqual(mode, bookNewUpdate.mode) || !Intrinsics.areEqual(cards, bookNewUpdate.cards) || !Intrinsics.areEqual(books, bookNewUpdate.books))
                    return false;
            } else {
                return false;
            }
        return true;
    }

    @Override
    public int hashCode() {
        int i = version * 31;
        String str = mode;
        int hashCode = (i + (str != null ? str.hashCode() : 0)) * 31;
        List<ContactItem> list = cards;
        int hashCode2 = (hashCode + (list != null ? list.hashCode() : 0)) * 31;
        List<String> list2 = books;
        int hashCode3 = list2 != null ? list2.hashCode() : 0;
        return hashCode2 + hashCode3;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BookNewUpdate(version=");
        sb.append(version);
        sb.append(", mode=");
        sb.append(mode);
        sb.append(", cards=");
        sb.append(cards);
        sb.append(", books=");
        sb.append(books);
        sb.append(")");
        return sb.toString();
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no check happens at run time and the compiler
        // accepts throwing any Throwable. The RuntimeException return type only lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }

}
