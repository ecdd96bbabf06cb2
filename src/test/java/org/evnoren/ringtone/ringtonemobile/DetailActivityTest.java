/*
 * Robolectric tests of the detail screen, always on catalog item "0". They cover downloading from
 * a local HTTP server, playback controls, setting the default ringtone, notification and alarm
 * sounds, assigning a contact ringtone, and sharing. setUp resets the static catalog and records
 * the item ID of every download-complete broadcast. openDownloaded writes the sound into the cache
 * folder before the screen is built. Permissions are granted per test through the application
 * shadow, and results are read back through RingtoneManager, toasts, dialogs and started intents.
 */
package org.evnoren.ringtone.ringtonemobile;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * The bytes the test server sends and openDownloaded writes. They are compared byte for byte
     * after a download and after the media-store copy.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5};
    /**
     * The three permissions hasAllRequiredPermissions checks, in the same order, so
     * requested-permission arrays can be compared exactly.
     */
    private static final String[] ALL = {READ_CONTACTS, WRITE_CONTACTS, WRITE_EXTERNAL_STORAGE};

    private final List<String> broadcasts = new ArrayList<>();
    private MyApplication app;
    private Ringtone item;

    @Before
    public void setUp() {
        // Clears the static catalog so each test gets fresh Ringtone objects, with reset status
        // and no stored media Uri.
        MainActivity.items = null;
        app = MyApplication.getInstance();
        item = MainActivity.findItemForID("0");
        // Registered on the application context, so it catches completion broadcasts from
        // Ringtone.download no matter which screen started the download.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("DOWNLOADED_ITEM_ID_KEY"));
            }
        }, new IntentFilter("DOWNLOAD_COMPLETE_NOTIFICATION"));
    }

    /**
     * Writing the file before the activity is built makes isFileDownloaded true for item 0 from
     * the moment the screen starts.
     */
    private DetailActivity openDownloaded(String... permissions) throws Exception {
        Files.write(new File(app.cacheDir, item.getFilename()).toPath(), SOUND);
        shadowOf(app).grantPermissions(permissions);
        return MainActivityTest.openDetail("0");
    }

    /** The ringtone server on loopback: answers the item's file with status once the gate opens. */
    private HttpServer serve(int status, CountDownLatch gate) throws Exception {
        // Listens on port 8000. Downloads reach this server only if the ringtone_server_url
        // resource points at that port on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
        server.createContext("/" + item.getFilename(), exchange -> {
            try {
                // Holds every response until the test counts the latch down, so the test can act
                // while a download is still running.
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(status, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void awaitBroadcast() throws Exception {
        // Polls up to 40 times at 50 ms each, about two seconds in all. Each pass idles the main
        // looper so a posted broadcast gets delivered. It returns as soon as one arrives and does
        // not fail on timeout, so callers must assert on broadcasts themselves.
        for (int i = 0; i < 40 && broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void assertPlayer(Activity activity, int image, int barVisibility) {
        ImageButton play = activity.findViewById(R.id.playButton);
        // Robolectric records the resource ID a drawable was created from, and comparing that ID
        // checks which icon the button shows.
        assertEquals(image, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(barVisibility, activity.findViewById(R.id.playProgressBar).getVisibility());
    }

    /**
     * Clicks a button of the newest dialog, then idles the main looper so the click handler's
     * effects are complete before the next assertion.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void missingFileIsDownloaded() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = serve(200, gate);
        try {
            DetailActivity activity = MainActivityTest.openDetail("0");
            // While the download is held back, a set button only toasts that a download is in
            // progress. Tapping play then leaves the player stopped.
            activity.findViewById(R.id.standardButton).performClick();
            assertEquals(app.getString(R.string.download_in_progress), ShadowToast.getTextOfLatestToast());
            activity.findViewById(R.id.playButton).performClick();
            assertPlayer(activity, R.drawable.play, View.GONE);

            // Releasing the latch lets the server answer. Exactly one broadcast naming item 0 must
            // follow, and the file must then sit under its final cache name.
            gate.countDown();
            awaitBroadcast();
            assertEquals(List.of("0"), broadcasts);
            assertArrayEquals(SOUND, Files.readAllBytes(item.getFile().toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        // With status 404, openStream throws, so download deletes its .part file and sends
        // nothing. The zero-count latch lets the server answer at once.
        HttpServer server = serve(404, new CountDownLatch(0));
        try {
            MainActivityTest.openDetail("0");
            awaitBroadcast();
            assertEquals(List.of(), broadcasts);
            // An empty cache folder shows that neither the .part file nor a final file was left
            // behind.
            assertEquals(0, app.cacheDir.list().length);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playPausesRestartsAndEnds() throws Exception {
        // With no media info, the shadow player cannot prepare the file, so the first tap must
        // keep the play icon and the hidden bar.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // a file that can't be prepared
        DetailActivity activity = openDownloaded();
        View play = activity.findViewById(R.id.playButton);
        ProgressBar bar = activity.findViewById(R.id.playProgressBar);
        play.performClick();
        assertPlayer(activity, R.drawable.play, View.GONE);

        // A sound of 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        play.performClick();
        assertPlayer(activity, R.drawable.pause, View.VISIBLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of a 1000 ms sound, a value of at least 40 shows that progress is
        // advancing, with some slack for when the bar is updated.
        assertTrue(bar.getProgress() >= 40);
        play.performClick();
        assertPlayer(activity, R.drawable.play, View.GONE);
        // The second tap paused playback. This third tap starts again from the beginning, which
        // the zero progress checked below confirms.
        play.performClick();
        shadowOf(getMainLooper()).idle();
        assertPlayer(activity, R.drawable.pause, View.VISIBLE);
        assertEquals(0, bar.getProgress());
        // 1200 ms runs past the end of the 1000 ms sound, so completion must bring back the play
        // icon and hide the bar.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertPlayer(activity, R.drawable.play, View.GONE);
    }

    @Test
    public void yesSetsEachSoundTypeAlone() throws Exception {
        DetailActivity activity = openDownloaded(ALL);
        // Each row holds the button, the RingtoneManager type it should set, and the expected
        // success toast.
        int[][] cases = {
                {R.id.standardButton, RingtoneManager.TYPE_RINGTONE, R.string.standard_ringtone_set_ok},
                {R.id.notificationButton, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_ringtone_set_ok},
                {R.id.alarmButton, RingtoneManager.TYPE_ALARM, R.string.alarm_ringtone_set_ok}};
        for (int i = 0; i < cases.length; i++) {
            activity.findViewById(cases[i][0]).performClick();
            // Answering yes in the confirmation dialog should set the default for this type, using
            // the same media Uri each time, since getFileMediaUri reuses its entry.
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(item.getFileMediaUri(), RingtoneManager.getActualDefaultRingtoneUri(app, cases[i][1]));
            assertEquals(app.getString(cases[i][2]), ShadowToast.getTextOfLatestToast());
            // Types later in the table must still be unset. This proves that each button sets only
            // its own sound type.
            for (int j = i + 1; j < cases.length; j++) {
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, cases[j][1]));
            }
        }
        // The media-store entry must hold the same bytes as the cached file.
        assertArrayEquals(SOUND, app.getContentResolver().openInputStream(item.getFileMediaUri()).readAllBytes());
    }

    @Test
    public void noSetsNothing() throws Exception {
        DetailActivity activity = openDownloaded(ALL);
        activity.findViewById(R.id.standardButton).performClick();
        // Answering no must leave the default ringtone unset.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingPermissionShowsErrorAndNoDialog() throws Exception {
        DetailActivity activity = openDownloaded();
        activity.findViewById(R.id.standardButton).performClick();
        // With nothing granted, the set button requests all three permissions in one call.
        assertArrayEquals(ALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(ALL);
        // Grants the runtime permissions but marks the write-settings operation as errored. The
        // alarm button then gets past the permission check, and the test expects the
        // manage-write-settings screen to be started.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.findViewById(R.id.alarmButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Each of the two refused buttons shows one permission-error toast, and neither opens a
        // confirmation dialog or changes a default.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void pickedContactGetsRingtone() throws Exception {
        // Registers ContactsStandIn under the contacts authority with one contact, ID 7. The test
        // reads that contact's row map directly to see what the screen wrote.
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        ContentValues ann = new ContentValues();
        ann.put(Contacts._ID, "7");
        ann.put(Contacts.DISPLAY_NAME, "Ann");
        ann.put(Contacts.HAS_PHONE_NUMBER, 1);
        contacts.rows.put("7", ann);
        DetailActivity activity = openDownloaded(ALL);

        activity.findViewById(R.id.contactButton).performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DetailActivity.CONTACT_CHOOSER_ACTIVITY_CODE, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A cancelled pick must leave the contact's custom ringtone unset.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(ann.get(Contacts.CUSTOM_RINGTONE));

        activity.findViewById(R.id.contactButton).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // contacts/7 is the Uri a contact picker returns. The screen is expected to write the
        // media Uri string into that row and to append the display name to the toast.
        Uri picked = Uri.withAppendedPath(Contacts.CONTENT_URI, "7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(item.getFileMediaUri().toString(), ann.getAsString(Contacts.CUSTOM_RINGTONE));
        assertEquals(app.getString(R.string.ringtone_assigned_to_contact) + "Ann", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareNeedsStoragePermissionAndSendsMediaUri() throws Exception {
        DetailActivity activity = openDownloaded();
        activity.findViewById(R.id.shareButton).performClick();
        // Without storage permission, share shows the error toast and requests only that
        // permission. Robolectric records the request as a started activity, and no other
        // activity, such as a chooser, may start.
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.shareButton).performClick();
        // Once the permission is granted, share must start a chooser wrapping an audio/mp3 send
        // intent. Its stream is the media-store Uri, not the cache file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        assertEquals(item.getFileMediaUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
