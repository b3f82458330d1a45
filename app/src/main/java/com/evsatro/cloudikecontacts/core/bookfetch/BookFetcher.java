/*
 * Reads all of the user's books from the backend inside an RxJava Single and emits them as one
 * list of mapped book items. It first checks connectivity and fails with UnknownHostException if
 * there is none. It then requests pages of 100 one after another, blocking the subscribing thread
 * for each with retry. Each page is mapped and appended, and the loop stops at the first empty
 * page or once the subscriber has disposed.
 */
package com.evsatro.cloudikecontacts.core.bookfetch;

import com.evsatro.logging.Logger2;
import com.evsatro.cloudikecontacts.api.RetryKt;
import com.evsatro.cloudikecontacts.api.dto.BookDto;
import com.evsatro.cloudikecontacts.api.dto.BookListDto;
import com.evsatro.cloudikecontacts.api.dto.BookMappingKt;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.util.NetworkUtil;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BookFetcher implements SingleOnSubscribe {
    public static final FetcherCompanion Companion = new FetcherCompanion(null);

    @Override
    public void subscribe(SingleEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        Logger2.getLogger().info("CnFetchBooks", "Start reading books from backend");
        if (!NetworkUtil.isNetworkConnected(ContactManager.instance.getContext())) {
            Logger2.getLogger().warn("CnFetchBooks", "break. Reason: no connection!");
            emitter.onError(new UnknownHostException());
            return;
        }
        // The request below sends offset * pageCount, so offset counts pages, not items: on the
        // third pass offset is 2 and the call asks for 100 items starting at 200.
        int pageCount = 100;
        int offset = 0;
        List allBooks = new ArrayList();
        while (true) {
            BookListDto bookList = (BookListDto) RetryKt.withRetry(ContactManager.instance.getApiService().getBooks(ContactManager.instance.getToken(), ContactManager.instance.getUserProfileId(), offset * pageCount, pageCount)).blockingGet();
            // Disposal is checked only after a page has arrived, so a cancelled fetch still waits
            // for the current request; it then breaks to the same onSuccess, which RxJava drops
            // for a disposed emitter.
            if (!emitter.isDisposed()) {
                List books = bookList.getEmbedded().getBooks();
                // Only an empty page ends the loop; a short final page still costs one more
                // request that returns nothing.
                if (!(!books.isEmpty())) {
                    break;
                }
                Iterable source = books;
                Collection mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(source, 10));
                for (Object item : source) {
                    mapped.add(BookMappingKt.toBookItem((BookDto) item));
                }
                allBooks.addAll((List) mapped);
                offset++;
            } else {
                Logger2.getLogger().info("CnFetchBooks", "Reading of books cancelled");
                break;
            }
        }
        Logger2.getLogger().info("CnFetchBooks", "Total " + allBooks.size() + " books read from backend");
        emitter.onSuccess(allBooks);
    }

    public static final class FetcherCompanion {
        private FetcherCompanion() {
        }

        public /* synthetic */ FetcherCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
