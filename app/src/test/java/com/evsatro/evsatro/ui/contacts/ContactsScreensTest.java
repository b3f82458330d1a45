/*
 * Exercises the contacts screens inside DashboardActivity against a CloudServer account. The tests
 * cover backing up device contacts, changing the backup frequency, restoring a backup, recovering
 * deleted contacts, asking for the contacts permission, cancelling a restore, and a failed backup
 * list. Before each test the contacts provider is reinstalled, ContactManager is restarted, and a
 * new account signs in on a background thread. The tests then drive views and wait with waitFor,
 * which advances the main looper's clock. Device contacts are written and read through
 * ContactsContract, while the server's side is checked by asking it directly for this device's
 * card count. The screens' shared ContactsViewModel is reached through the fragment that hosts
 * ContactsHomeFragment.
 */
package com.evsatro.evsatro.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.providers.contacts.ContactsProvider2;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.backup.BackupScheduler;
import com.evsatro.cloudikecontacts.core.bookfetch.ContactsRestorer;
import com.evsatro.evsatro.StartJobsTest;
import com.evsatro.evsatro.notifications.backup.BackupNotificationScheduler;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.google.gson.JsonParser;
import com.telkomsel.cloudmax.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The contacts screens' jobs, signed in to the server stand-in with contacts on the device. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {
    /**
     * Written as ANDROID_ID, and also used as the book id in the path cardsOnServer asks the
     * server for.
     */
    private static final String DEVICE = "c0ffee0123456789";
    /**
     * Shared by all tests in the class; incrementAndGet gives 10001, 10002 and so on, so no two
     * tests in one run share a phone number.
     */
    private static final AtomicInteger PHONES = new AtomicInteger(10000);
    /**
     * The read and write permissions, granted together or expected to be asked for together.
     */
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private CloudServer server;
    private CloudServer.Account account;
    private String token;
    private DashboardActivity dashboard;

    @Before
    public void signIn() throws Exception {
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, DEVICE);
        // A real contacts provider is installed under the contacts authority, so inserts, deletes
        // and queries all run against it.
        Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        // The contacts module keeps its set-up for the process: each test starts it afresh, as
        // App does in a new process.
        if (ContactManager.isInitialized()) {
            // Skipped when nothing has been set up yet. Otherwise shutdown is awaited first, then
            // the private static flag is cleared by reflection so that initialize runs its full
            // set-up again.
            ContactManager.shutdown().blockingAwait();
            Field initialized = ContactManager.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.set(null, false);
            ContactManager.initialize(app, ContactManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", true, true);
        }
        server = StartJobsTest.server();
        account = server.account("+62813555" + PHONES.incrementAndGet());
        // The token is valid for one hour of server time;
        // aFailedBackupListShowsTheErrorAndLeadsBack expires it by moving the server clock two
        // hours on.
        token = server.issueToken(account, server.now() + 3600_000L);
        PreferencesStore prefs = ConnectionManager.getPrefs();
        prefs.setProfileUserId(account.id);
        prefs.setAutoUploadTime(1L);
        // Signing in prepares every core for the account, off the main thread as the login does.
        Thread login = new Thread(() -> {
            try {
                ConnectionManager.initConnection(token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        login.start();
        login.join();
        // Sign-in must have prepared the contacts core before any screen opens.
        assertTrue(ContactManager.instance.isPrepared());
    }

    @After
    public void signOut() throws Exception {
        ConnectionManager.destroyConnectionOrThrow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dashboard with the contacts screen (side-menu item 3) open. */
    private View openContacts() throws Exception {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // openScreen(3, null) shows the contacts screen directly. The last-backup line reading No
        // backups yet shows it has loaded for the new, empty account.
        dashboard.openScreen(3, null);
        waitFor(() -> text(R.id.tv_last_backup).equals("No backups yet"));
        return dashboard.findViewById(R.id.backup_btn);
    }

    @Test
    public void backUp() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        addContact("Ana", "+6281111");
        addContact("Budi", "+6282222");

        // Two contacts backed up leave two cards on the server, and the button is enabled again
        // once the backup ends.
        openContacts().performClick();

        waitFor(() -> text(R.id.contacts_description).equals("Your contacts were backed up today"));
        assertEquals(2, cardsOnServer());
        assertTrue(dashboard.findViewById(R.id.backup_btn).isEnabled());
    }

    @Test
    public void changeTheFrequency() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        addContact("Ana", "+6281111");
        openContacts();
        assertEquals("Never", text(R.id.backup_frequency_status));
        // Reminders are scheduled before the choice is made; after it, the AlarmManager shadow
        // must list no alarms.
        BackupNotificationScheduler.scheduleReminders(true, false);

        dashboard.findViewById(R.id.layout_backup_frequency).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 of the dialog's list is the choice that the following asserts read back as
        // weekly.
        shadowOf(choices).performItemClick(2);

        assertEquals("Weekly", text(R.id.backup_frequency_status));
        assertEquals(BackupScheduler.Frequency.WEEKLY, ContactManager.getPlannedBackupProcessor().getFrequency());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        // The first weekly backup runs at once, and the next one is planned.
        waitFor(() -> text(R.id.contacts_description).equals("Your contacts were backed up today"));
        // The planned work is unique under this name, and its first entry must be enqueued for the
        // next run.
        List<WorkInfo> planned = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.evsatro.cloudikecontacts.PlannedBackupWork").get();
        assertEquals(WorkInfo.State.ENQUEUED, planned.get(0).getState());
    }

    @Test
    public void restoreABackupOntoTheDevice() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        addContact("Ana", "+6281111");
        long budi = addContact("Budi", "+6282222");
        openContacts().performClick();
        waitFor(() -> text(R.id.contacts_description).equals("Your contacts were backed up today"));
        // Deleting the second contact after the backup leaves one contact on the device and two in
        // the backup.
        deleteContact(budi);

        dashboard.findViewById(R.id.layout_backup_restore).performClick();
        // Exactly one book, this device's, is listed.
        waitFor(() -> listed() == 1);
        RecyclerView books = dashboard.findViewById(R.id.contacts_rv);
        books.getChildAt(0).performClick();
        // Selecting that book sets the button's count to 1.
        assertEquals("Restore (1)", text(R.id.restore_btn));
        dashboard.findViewById(R.id.restore_btn).performClick();

        waitFor(() -> text(R.id.title).equals("Contacts restored"));
        // deviceNames lists by raw id, so the restored contact comes after the surviving one.
        assertEquals(Arrays.asList("Ana", "Budi"), deviceNames());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.button_back).getVisibility());
    }

    @Test
    public void recoverADeletedContact() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        addContact("Ana", "+6281111");
        long budi = addContact("Budi", "+6282222");
        View backup = openContacts();
        backup.performClick();
        waitFor(() -> text(R.id.contacts_description).equals("Your contacts were backed up today"));
        deleteContact(budi);
        // A second backup after the deletion is what raises the deleted count to 1.
        backup.performClick();
        waitFor(() -> text(R.id.backup_deleted_status).equals("1"));

        dashboard.findViewById(R.id.layout_backup_deleted).performClick();
        waitFor(() -> listed() == 1);
        RecyclerView deleted = dashboard.findViewById(R.id.contacts_rv);
        assertEquals("Budi", ((TextView) deleted.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
        dashboard.findViewById(R.id.select_all_btn).performClick();
        dashboard.findViewById(R.id.restore_btn).performClick();

        waitFor(() -> text(R.id.title).equals("Contacts recovered"));
        assertEquals(Arrays.asList("Ana", "Budi"), deviceNames());
    }

    @Test
    public void aSelectedContactBackOnTheDeviceIsNotRecoveredAgain() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        addContact("Ana", "+6281111");
        long budi = addContact("Budi", "+6282222");
        long cici = addContact("Cici", "+6283333");
        View backup = openContacts();
        backup.performClick();
        waitFor(() -> text(R.id.contacts_description).equals("Your contacts were backed up today"));
        deleteContact(budi);
        deleteContact(cici);
        backup.performClick();
        waitFor(() -> text(R.id.backup_deleted_status).equals("2"));
        dashboard.findViewById(R.id.layout_backup_deleted).performClick();
        waitFor(() -> listed() == 2);
        RecyclerView deleted = dashboard.findViewById(R.id.contacts_rv);
        // Tapping the first row's content view selects one of the two deleted contacts.
        deleted.getChildAt(0).findViewById(R.id.contentView).performClick();
        assertEquals("Restore (1)", text(R.id.restore_btn));

        // Budi is saved on the device again and a planned backup runs while the list is open.
        addContact("Budi", "+6282222");
        ContactManager.getBackupProcessor().startBackup();
        // After the backup the list shrinks to one row, and the count drops to 0, because the
        // selected contact is back on the device.
        waitFor(() -> listed() == 1);
        assertEquals("Restore (0)", text(R.id.restore_btn));
        // Selecting the remaining row and restoring it brings back the third contact. All three
        // names are then present, the re-added one only once.
        deleted.getChildAt(0).findViewById(R.id.contentView).performClick();
        dashboard.findViewById(R.id.restore_btn).performClick();

        waitFor(() -> text(R.id.title).equals("Contacts recovered"));
        assertEquals(Arrays.asList("Ana", "Budi", "Cici"), deviceNames());
    }

    @Test
    public void aBackupWithoutThePermissionAsksForIt() throws Exception {
        addContact("Ana", "+6281111");
        openContacts().performClick();

        // Without the grant, the tap asks for both contacts permissions and sends nothing to the
        // server.
        String[] asked = shadowOf(dashboard).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(CONTACTS), Arrays.asList(asked));
        assertEquals(0, cardsOnServer());

        shadowOf(app).grantPermissions(CONTACTS);
        // The shadow is granted the permissions first, then the activity's result callback is
        // called as the system would call it.
        dashboard.onRequestPermissionsResult(shadowOf(dashboard).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> text(R.id.contacts_description).equals("Your contacts were backed up today"));
        assertEquals(1, cardsOnServer());
    }

    // Rules and error paths

    @Test
    public void cancellingARestoreStopsItAndGoesBackHome() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        long ana = addContact("Ana", "+6281111");
        openContacts().performClick();
        waitFor(() -> text(R.id.contacts_description).equals("Your contacts were backed up today"));
        deleteContact(ana);
        dashboard.findViewById(R.id.layout_backup_restore).performClick();
        waitFor(() -> listed() == 1);
        ((RecyclerView) dashboard.findViewById(R.id.contacts_rv)).getChildAt(0).performClick();
        dashboard.findViewById(R.id.restore_btn).performClick();
        waitFor(() -> text(R.id.title).equals("Restoring contacts"));

        dashboard.findViewById(R.id.button_cancel).performClick();

        // backup_btn appearing again shows the screens went back home.
        waitFor(() -> dashboard.findViewById(R.id.backup_btn) != null);
        // The restore processor is back in None, and no contact was written to the device.
        assertEquals(ContactsRestorer.RestoreState.None.INSTANCE, ContactManager.getRestoreProcessor().getState().blockingFirst());
        assertEquals(new ArrayList<String>(), deviceNames());
    }

    @Test
    public void aFailedBackupListShowsTheErrorAndLeadsBack() throws Exception {
        shadowOf(app).grantPermissions(CONTACTS);
        openContacts();
        // The list that opening the screens fetched has come: an answer after the tap would be
        // the one the list screen waits for.
        waitFor(() -> model().getBackups().getValue() != null);
        // The session's token expires: the server refuses the list (401 is not retried).
        server.advanceClock(2 * 3600_000L);
        try {
            dashboard.findViewById(R.id.layout_backup_restore).performClick();

            // The error view may not exist yet, so it is checked for null before its visibility is
            // read.
            waitFor(() -> dashboard.findViewById(R.id.common_error) != null && dashboard.findViewById(R.id.common_error).getVisibility() == View.VISIBLE);
        } finally {
            // The clock is wound back in finally, so the later steps and the sign-out run with a
            // valid token.
            server.advanceClock(-2 * 3600_000L);
        }
        // After the error the restore button reads Back, and pressing it returns home.
        assertEquals("Back", text(R.id.restore_btn));
        dashboard.findViewById(R.id.restore_btn).performClick();
        waitFor(() -> dashboard.findViewById(R.id.backup_btn) != null);
    }

    /** The contacts screens' shared model, kept by the fragment that hosts them. */
    private ContactsViewModel model() {
        // The model is scoped to the host fragment. ViewModelProvider with the host as owner
        // returns the instance the screens already share.
        for (Fragment host : dashboard.getSupportFragmentManager().getFragments()) {
            for (Fragment child : host.getChildFragmentManager().getFragments()) {
                if (child instanceof ContactsHomeFragment) {
                    return new ViewModelProvider(host).get(ContactsViewModel.class);
                }
            }
        }
        throw new AssertionError("the contacts screen is not shown");
    }

    /** The live cards of this device's book, as the server answers them to the account (0 without a book). */
    private int cardsOnServer() throws Exception {
        Request request = new Request.Builder().url(server.baseUrl() + "api/3/users/" + account.id + "/contacts/books/" + DEVICE)
                .header("Mountbit-Auth", token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any status other than 404 is parsed as JSON, and its cards_count is returned.
            return response.code() == 404 ? 0 : JsonParser.parseString(response.body().string()).getAsJsonObject().get("cards_count").getAsInt();
        }
    }

    /** The rows a picker shows (0 while it loads or is not open). */
    private int listed() {
        RecyclerView list = dashboard.findViewById(R.id.contacts_rv);
        // Counts attached children, so only rows laid out on screen are counted.
        return list == null || list.getVisibility() != View.VISIBLE ? 0 : list.getChildCount();
    }

    private String text(int id) {
        TextView view = dashboard.findViewById(id);
        // A missing view reads as empty text, so waits can poll before the screen exists.
        return view == null ? "" : view.getText().toString();
    }

    /** Runs the main looper, its clock included (the screens reload 3 s after a job ends), until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds, each moving the looper clock 50 ms and sleeping 10 ms: 150 s of
        // looper time against at least 30 s of real sleep.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A contact saved on the device as the contacts app would: a raw contact, its name and phone. */
    private long addContact(String name, String phone) {
        // An empty raw contact is inserted first, and its id links the name row and the phone row
        // to it.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        return id;
    }

    private void deleteContact(long rawId) {
        resolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId), null, null);
    }

    private List<String> deviceNames() {
        List<String> names = new ArrayList<>();
        // Only raw contacts not marked deleted are read, in id order, so names come out in
        // insertion order. Each contributes the data1 of its structured-name rows.
        try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, "deleted = 0", null, "_id ASC")) {
            while (raw.moveToNext()) {
                try (Cursor name = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
                        "raw_contact_id = ? AND mimetype = ?", new String[]{raw.getString(0), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
                    while (name.moveToNext()) names.add(name.getString(0));
                }
            }
        }
        return names;
    }
}
