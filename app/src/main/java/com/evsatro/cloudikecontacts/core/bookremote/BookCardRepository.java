/*
 * Wraps the backend calls for this device's book: fetch a book by id, create one, and
 * fetchBookHash, which resolves the device's book id and creates the book when it is missing.
 * Every request carries the token and user profile id from ContactManager and goes through
 * withRetry. fetchBookHash reads the device id when it is called, but its network work runs only
 * on subscription, blocking that thread. It tries fetchBook first; only a 404 leads to createBook
 * with the same device id.
 */
package com.evsatro.cloudikecontacts.core.bookremote;

import android.os.Build;

import com.evsatro.cloudikecontacts.api.RetryKt;
import com.evsatro.cloudikecontacts.api.dto.BookCreateReq;
import com.evsatro.cloudikecontacts.api.dto.BookDto;
import com.evsatro.cloudikecontacts.core.ContactManager;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.HttpException;

public final class BookCardRepository {
    public static final RepositoryCompanion Companion = new RepositoryCompanion(null);
    /**
     * Built once when the class loads, e.g. "Android (Brand Model)"; fetchBookHash uses it as the
     * name of a newly created book.
     */
    private static final String userAgent = "Android (" + Build.BRAND + ' ' + Build.MODEL + ')';

    public final Single<String> fetchBookHash() {
        String id = ContactManager.instance.getDeviceId();
        Single<String> create = Single.create(new FetchBookHashOnSubscribe(this, id));
        Intrinsics.checkNotNullExpressionValue(create, "Single.create { emitter …}\n            }\n        }");
        return create;
    }

    public final Single<BookDto> fetchBook(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return RetryKt.withRetry(ContactManager.instance.getApiService().getBook(ContactManager.instance.getToken(), ContactManager.instance.getUserProfileId(), id));
    }

    public final Single<BookDto> createBook(String id, String name) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        return RetryKt.withRetry(ContactManager.instance.getApiService().createBook(ContactManager.instance.getToken(), ContactManager.instance.getUserProfileId(), new BookCreateReq(id, name)));
    }

    public static final class RepositoryCompanion {
        private RepositoryCompanion() {
        }

        public /* synthetic */ RepositoryCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getDeviceId() {
            return ContactManager.instance.getDeviceId();
        }

        public final String getUserAgent() {
            return BookCardRepository.userAgent;
        }
    }

    // Looks up the book for this device and creates it when the backend answers 404.
    static final class FetchBookHashOnSubscribe implements SingleOnSubscribe<String> {
        final String deviceId;
        final BookCardRepository repository;

        FetchBookHashOnSubscribe(BookCardRepository repository, String deviceId) {
            this.repository = repository;
            this.deviceId = deviceId;
        }

        @Override // io.reactivex.SingleOnSubscribe
        public final void subscribe(SingleEmitter<String> emitter) {
            Intrinsics.checkNotNullParameter(emitter, "emitter");
            try {
                emitter.onSuccess(((BookDto) this.repository.fetchBook(this.deviceId).blockingGet()).getId());
            } catch (HttpException e) {
                // Only a 404 means the device has no book yet; every other HTTP status is rethrown
                // unchanged, and the book is never created in that case.
                if (e.code() == 404) {
                    emitter.onSuccess(((BookDto) this.repository.createBook(this.deviceId, BookCardRepository.Companion.getUserAgent()).blockingGet()).getId());
                    return;
                }
                throw e;
            }
        }
    }
}
