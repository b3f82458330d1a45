/*
 * Fetches the remote contact book and delivers, as a Single, the contacts the server marks as
 * deleted. subscribe first checks roaming (unless trust is enabled) and connectivity. It then runs
 * fetchDeletedContacts on the subscribing thread, which reads the book metadata, downloads the
 * card file, parses it and filters it. All steps share the emitter: after each blocking step
 * isCancelled asks whether it was disposed, and the InterruptController lets the downloader ask
 * the same thing during the transfer.
 */
package com.evsatro.cloudikecontacts.core.recover;

import com.evsatro.logging.Logger;
import com.evsatro.cloudikecontacts.api.dto.BookDto;
import com.evsatro.cloudikecontacts.api.dto.LinkDto;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.DeviceInRoamingException;
import com.evsatro.cloudikecontacts.core.bookremote.BookCardRepository;
import com.evsatro.cloudikecontacts.core.dto.BookContactCard;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.evsatro.cloudikecontacts.core.tools.BookCardsReader;
import com.evsatro.cloudikecontacts.core.tools.InternalDownloader;
import com.evsatro.cloudikecontacts.core.tools.InterruptController;
import com.evsatro.cloudikecontacts.core.tools.LocalFileStorage;
import com.evsatro.cloudikecontacts.util.NetworkUtil;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FetchDeletedContacts implements SingleOnSubscribe<List<ContactItem>> {

    public static final Companion Companion = new Companion();

    private static final String TAG = "CnFetchContacts";

    /**
     * Set at the start of subscribe; isCancelled and the interrupt controller both read it.
     */
    private SingleEmitter<List<ContactItem>> emitter;

    private InterruptController interruptController;

    @Override
    public void subscribe(SingleEmitter<List<ContactItem>> e) {
        Logger.getLogger().info(TAG, "Start reading deleted contacts from backend");

        this.emitter = e;

        // TRUST LOGIC BEGIN
        if (!ContactManager.instance.getTrustEnabled() && NetworkUtil.isRoaming()) {
            Logger.getLogger().warn(TAG, "break. Reason: device in roaming!");
            emitter.onError(new DeviceInRoamingException());
            return;
        }
        if (!NetworkUtil.isNetworkConnected(ContactManager.instance.getContext())) {
            Logger.getLogger().warn(TAG, "break. Reason: no connection!");
            emitter.onError(new UnknownHostException());
            return;
        }
        // TRUST LOGIC END

        interruptController = new InterruptController() {
            @Override
            public boolean isInterrupted() {
                return emitter.isDisposed();
            }
        };

        try {
            fetchDeletedContacts();

        } catch (Exception ex) {
            // Any exception from the blocking calls, the download or the parsing lands here; when
            // the Single has already been disposed the error is only logged, since no subscriber
            // is waiting for it.
            Logger.getLogger().info(TAG, "Fetch deleted contacts error", ex);
            if (isCancelled()) return;
            emitter.onError(ex);
        }
    }

    /**
     * Every call here blocks, including blockingGet on the book fetch, which throws on failure;
     * that exception is handled by the catch in subscribe.
     */
    private void fetchDeletedContacts() throws FileNotFoundException {
        // get book metadata
        BookDto book = new BookCardRepository().fetchBook(BookCardRepository.Companion.getDeviceId()).blockingGet();
        if (isCancelled()) return;

        // check whether has deleted
        if (book.getDeletedCardsCount() == 0) {
            // When the server counts no deleted cards, the download is skipped and an empty list
            // is the result.
            Logger.getLogger().info(TAG, "No deleted contacts in book");
            emitter.onSuccess(Collections.emptyList());
            return;
        }

        // check url
        String downloadUrl;
        BookDto.Links links = book.getLinks();
        LinkDto data;
        if (links != null && (data = links.getData()) != null) {
            downloadUrl = data.getHref();
        } else {
            downloadUrl = null;
        }
        // A missing links object, a missing data link, a null href and an empty href all end in
        // this same error.
        if (downloadUrl == null || downloadUrl.length() == 0) {
            emitter.onError(new IllegalStateException("Cards data not found!"));
            return;
        }

        // download contacts
        File cardsFileUrl = LocalFileStorage.INSTANCE.prepareFile(LocalFileStorage.StoredFileType.Download, "recover");
        // The downloader gets the interrupt controller so that disposing the Single can stop the
        // transfer; the isCancelled check comes before the downloaded check, so a cancelled
        // download is not reported as a failure.
        boolean downloaded = new InternalDownloader(
            downloadUrl,
            cardsFileUrl.getPath(),
            interruptController
        ).download();
        if (isCancelled()) return;

        if (!downloaded) {
            emitter.onError(new IllegalStateException("Download cards for recover failed!"));
            return;
        }

        Logger.getLogger().debug(TAG, "downloadCards> success");

        // parse contacts
        List<BookContactCard> cards = parseCards(cardsFileUrl);
        if (isCancelled()) return;

        // filter all cards to find deleted
        List<ContactItem> deletedContacts = filterDeleted(cards);
        if (isCancelled()) return;

        emitter.onSuccess(deletedContacts);
    }

    private boolean isCancelled() {
        if (emitter.isDisposed()) {
            Logger.getLogger().debug(TAG, "task cancelled");
            return true;
        }
        return false;
    }

    private List<BookContactCard> parseCards(File cardsFile) throws FileNotFoundException {
        return new BookCardsReader(cardsFile).readCards();
    }

    /**
     * Keeps a card only when its deleted value is non-empty and its card is non-null, and
     * preserves input order; for example, 10 cards of which 3 carry a deleted value give a list of
     * 3 and log "deleted: 3 / 10".
     */
    private List<ContactItem> filterDeleted(List<BookContactCard> cards) {
        List<ContactItem> deletedContacts = new ArrayList<>();
        for (BookContactCard card : cards) {
            CharSequence deletedAt = card.getBookCard().getDeleted();
            ContactItem item;
            if (deletedAt != null && deletedAt.length() != 0) {
                item = card.getBookCard().getCard();
            } else {
                item = null;
            }
            if (item != null) {
                deletedContacts.add(item);
            }
        }

        Logger.getLogger().debug(TAG, "filterCards> deleted: " + deletedContacts.size() + " / " + cards.size());
        return deletedContacts;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
