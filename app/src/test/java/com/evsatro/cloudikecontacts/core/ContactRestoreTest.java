/*
 * Checks restoring backup books onto the device and recovering contacts that a book marks deleted,
 * through ContactManager's restore and recover processors. Each test gets a prepared standalone
 * env with trust on. Books are made with ContactBackupTest.backup, and results are read from the
 * device's contact names and the book JSON. Restore and recover are started and then awaited on
 * their state streams until Completed or Failed.
 */
package com.evsatro.cloudikecontacts.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.NetworkCapabilities;

import com.evsatro.cloudikecontacts.core.backup.ContactBackupProcessor.BackupState;
import com.evsatro.cloudikecontacts.core.bookfetch.ContactsRestorer.RestoreState;
import com.evsatro.cloudikecontacts.core.dto.BookItem;
import com.evsatro.cloudikecontacts.core.dto.ContactItem;
import com.evsatro.cloudikecontacts.core.recover.ContactRecoverer.RecoverState;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Listing and restoring backups, listing and recovering deleted contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactRestoreTest {
    private ContactsTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ContactsTestEnv(ContactManager.CompetitionMode.STANDALONE, true);
        env.prepare();
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    /**
     * Starts the restore, then blocks for the first Completed or Failed state, for up to 60
     * seconds.
     */
    private static RestoreState restore(List<BookItem> books) {
        ContactManager.getRestoreProcessor().startRestore(books);
        return ContactManager.getRestoreProcessor().getState()
                .filter(s -> s instanceof RestoreState.Completed || s instanceof RestoreState.Failed)
                .timeout(60, TimeUnit.SECONDS).blockingFirst();
    }

    /**
     * Same pattern for recovery, on the recover processor's state stream.
     */
    private static RecoverState recover(List<ContactItem> contacts) {
        ContactManager.getRecoverProcessor().recover(contacts);
        return ContactManager.getRecoverProcessor().observeState()
                .filter(s -> s instanceof RecoverState.Completed || s instanceof RecoverState.Failed)
                .timeout(60, TimeUnit.SECONDS).blockingFirst();
    }

    private static List<BookItem> books() {
        return ContactManager.getRestoreProcessor().fetchBooks().blockingGet();
    }

    /** Ana and Budi backed up, then Budi deleted from the device only. */
    private void backUpThenDeleteBudi() {
        env.addContact("Ana", "+6281111");
        long budi = env.addContact("Budi", "+6282222");
        assertEquals(BackupState.Done.INSTANCE, ContactBackupTest.backup());
        // Budi is deleted only after the backup, so the book still holds both while the device has
        // only Ana.
        env.deleteContact(budi);
    }

    @Test
    public void listsTheAccountsBackups() throws Exception {
        env.addContact("Ana", "+6281111");
        assertEquals(BackupState.Done.INSTANCE, ContactBackupTest.backup());
        // Shutting ContactManager down and preparing again as device-2 adds a second book to the
        // same account.
        ContactManager.shutdown();
        env.prepare("device-2");
        assertEquals(BackupState.Done.INSTANCE, ContactBackupTest.backup());

        List<BookItem> books = books();

        // Books come in device order, and each book id is the device id given to prepare.
        assertEquals(Arrays.asList("device-1", "device-2"), Arrays.asList(books.get(0).getId(), books.get(1).getId()));
        assertEquals(1, books.get(0).getContactsCount());
        assertTrue(books.get(0).getTitle().startsWith("Android ("));
        assertTrue(books.get(0).getLinks().getHref().endsWith("/contacts/books/device-1"));
    }

    @Test
    public void restoringABackupAddsTheContactsTheDeviceLacks() throws Exception {
        backUpThenDeleteBudi();

        // Budi comes back because the device lacks him, and Ana is not duplicated.
        assertEquals(RestoreState.Completed.INSTANCE, restore(books()));

        assertEquals(Arrays.asList("Ana", "Budi"), env.deviceNames());
    }

    @Test
    public void listsTheContactsDeletedSinceTheyWereBackedUp() throws Exception {
        backUpThenDeleteBudi();
        // A second backup without Budi is what marks him deleted in the book.
        assertEquals(BackupState.Done.INSTANCE, ContactBackupTest.backup());

        List<ContactItem> deleted = ContactManager.getRecoverProcessor().getDeletedContacts().blockingGet();

        assertEquals(1, deleted.size());
        assertEquals("Budi", deleted.get(0).getName());
        assertEquals("+6282222", deleted.get(0).getPhones().get(0).getValue());
    }

    @Test
    public void recoveringPutsTheContactsBackOnTheDeviceAndInTheBook() throws Exception {
        backUpThenDeleteBudi();
        assertEquals(BackupState.Done.INSTANCE, ContactBackupTest.backup());
        List<ContactItem> deleted = ContactManager.getRecoverProcessor().getDeletedContacts().blockingGet();

        // Recovery puts Budi back on the device and in the book: 2 cards, none deleted, and an
        // empty deleted list.
        assertEquals(RecoverState.Completed.INSTANCE, recover(deleted));

        assertEquals(Arrays.asList("Ana", "Budi"), env.deviceNames());
        assertEquals(2, env.bookJson().get("cards_count").getAsInt());
        assertEquals(0, env.bookJson().get("cards_deleted_count").getAsInt());
        assertEquals(Collections.emptyList(), ContactManager.getRecoverProcessor().getDeletedContacts().blockingGet());
    }

    // Rules and error paths

    @Test
    public void restoringAnotherDevicesBackupKeepsWhatIsOnThisDevice() throws Exception {
        long citra = env.addContact("Citra", "+6283333");
        assertEquals(BackupState.Done.INSTANCE, ContactBackupTest.backup());
        ContactManager.shutdown();
        env.deleteContact(citra);
        env.addContact("Dewi", "+6284444");
        // Citra is only in device-1's book and Dewi only on the device, which now acts as device-2
        // without backing up.
        env.prepare("device-2");

        // device-2 has not backed up, so the first listed book is device-1's.
        List<BookItem> other = Collections.singletonList(books().get(0));
        assertEquals(RestoreState.Completed.INSTANCE, restore(other));

        // Restore adds Citra and keeps Dewi, and the names are listed Dewi first.
        assertEquals(Arrays.asList("Dewi", "Citra"), env.deviceNames());
    }

    @Test
    public void aBookTheServerDoesNotKnowFailsTheRestore() throws Exception {
        env.addContact("Ana", "+6281111");
        // A book whose link points at an id the server holds no book for.
        BookItem unknown = new BookItem("gone", "gone", 0, 0, null, null, null,
                new BookItem.Links("/api/3/users/" + env.account.id + "/contacts/books/gone", null));

        RestoreState state = restore(Collections.singletonList(unknown));

        assertTrue(state instanceof RestoreState.Failed);
        // The failed restore leaves the device's contacts as they were.
        assertEquals("Update error", ((RestoreState.Failed) state).getThrowable().getMessage());
        assertEquals(Collections.singletonList("Ana"), env.deviceNames());
    }

    @Test
    public void restoreAndRecoverNeedWritePermissionAndListsNeedANetwork() throws Exception {
        shadowOf(env.app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        // Even empty lists fail with Permission denied, so the check does not depend on the list's
        // contents.
        assertEquals("Permission denied", ((RestoreState.Failed) restore(Collections.<BookItem>emptyList())).getThrowable().getMessage());
        assertEquals("Permission denied", ((RecoverState.Failed) recover(Collections.<ContactItem>emptyList())).getThrowable().getMessage());

        // On this network both list calls fail with UnknownHostException within 10 seconds.
        env.network(NetworkCapabilities.TRANSPORT_WIFI, false, false);
        ContactManager.getRestoreProcessor().fetchBooks().test().awaitDone(10, TimeUnit.SECONDS).assertError(UnknownHostException.class);
        ContactManager.getRecoverProcessor().getDeletedContacts().test().awaitDone(10, TimeUnit.SECONDS).assertError(UnknownHostException.class);
    }
}
