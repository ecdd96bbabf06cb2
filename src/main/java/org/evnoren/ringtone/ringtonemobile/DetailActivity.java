/*
 * Shows one ringtone, looked up by the ID in the launching intent, and lets the user preview it
 * and assign it as the default ringtone, notification sound, alarm or a contact's ringtone, or
 * share it. The Ringtone item holds the player's UI state (progress, progress bar visibility,
 * button drawable). The player methods write that state and updatePlayerView draws it. Preview
 * runs through a single MediaPlayer field, and a Runnable polls its position every 100 ms to move
 * the progress bar. Download completion arrives as a local broadcast, and onDestroy unregisters
 * the receiver and releases the player, which restores the alarm volume in max-volume mode.
 */
package org.evnoren.ringtone.ringtonemobile;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * An activity representing a single Ringtone detail screen.
 */
public class DetailActivity extends AppCompatActivity {

    private int originalVolume = 4; // Alarm stream volume to restore when the MediaPlayer is released
    private Ringtone mItem;
    private ImageButton playButton = null;
    private ProgressBar progressBar = null;
    private MediaPlayer mediaPlayer; // For start playing sounds
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread; it
     * drives the UpdateTime polling loop.
     */
    private Handler handler = new Handler();

    // Playback duration and position in ms
    private int maxTime;
    /**
     * Both are written by each progress update and used only to compute the bar's percentage.
     */
    private int curTime;

    /**
     * Also decides whether releaseMediaPlayer restores the alarm stream volume.
     */
    private Boolean shouldUseMaxVolume = false; // Set to false to use phone volume

    /**
     * Action keys passed to performActionWithDialog; being compile-time constants they can serve
     * as switch labels there.
     */
    class MyActions {
        public static final String standard = "standard";
        public static final String notification = "notification";
        public static final String alarm = "alarm";
    }

    enum RingtoneType { // Flags for ringtone type to assign
        RINGTONE, NOTIFICATION, ALARM
    }

    /**
     * Request code for the contact picker, matched in onActivityResult so other results are
     * ignored.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 3729;

    /**
     * The intent extra holding the ID of the ringtone to show.
     */
    public static final String ARG_ITEM_ID = "item_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get Ringtone
        // The item is looked up from the intent extra on every creation, including recreation.
        // A null item hides the content and leaves the buttons without listeners.
        mItem = MainActivity.findItemForID(getIntent().getStringExtra(ARG_ITEM_ID));

        // Set a title
        setTitle(getString(R.string.app_name));

        playButton = findViewById(R.id.playButton);
        progressBar = findViewById(R.id.playProgressBar);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButtonClicked(view);
            }
        });


        // Show UI
        if (mItem != null) {
            // Starts the download when needed; completion is reported through the
            // DOWNLOAD_COMPLETE_NOTIFICATION broadcast that mMessageReceiver handles.
            if(mItem.isFileDownloaded() == false) {
                mItem.download();
            }

            ((TextView) findViewById(R.id.ringtone_name_textview)).setText(mItem.getName());
            // Resetting before drawing makes a freshly opened screen show the idle player state,
            // whatever the item held before.
            mItem.resetStatus();
            updatePlayerView();

            View contentlayout = findViewById(R.id.contentLayout);
            if (contentlayout != null) {
                contentlayout.setVisibility(View.VISIBLE);
            }
        } else {
            View contentlayout = findViewById(R.id.contentLayout);
            if (contentlayout != null) {
                contentlayout.setVisibility(View.GONE);
            }
        }

        // Set button actions
        if (mItem != null) {
            // Listeners are only attached when an item exists, since every handler dereferences
            // mItem.
            setupButtonActions();
        }

        // Show ad
        AdView mAdView = findViewById(R.id.admobMRView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mAdView.loadAd(adRequest);

        // Notification
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mMessageReceiver,
                new IntentFilter("DOWNLOAD_COMPLETE_NOTIFICATION"));
    }


    /**
     * Registered at the end of onCreate and unregistered in onDestroy. Items are compared by
     * reference, so the view refreshes only when the lookup returns the same object held in mItem.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Ringtone item = MainActivity.findItemForID(intent.getStringExtra("DOWNLOADED_ITEM_ID_KEY"));
            if (item == mItem) {
                updatePlayerView();
            }
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mMessageReceiver);
        // Releasing here also puts the alarm volume back if playback raised it.
        releaseMediaPlayer();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            Intent intent = NavUtils.getParentActivityIntent(this);
            // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead of stacking
            // a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /////////////////////////////////////////////////////////////////////////////////
    // Button actions

    private void setupButtonActions() {
        Button btn;

        btn = findViewById(R.id.standardButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null file means the download has not finished; every button below starts with
                // this same guard.
                if (mItem.getFile() == null) {
                    Toast.makeText(DetailActivity.this, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                    return;
                }

                performActionWithDialog(MyActions.standard);
            }
        });

        btn = findViewById(R.id.contactButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItem.getFile() == null) {
                    Toast.makeText(DetailActivity.this, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Picking a contact and later writing its ringtone need the permissions checked
                // here.
                if (!MyApplication.getInstance().hasAllRequiredPermissions(DetailActivity.this)) {
                    Toast.makeText(MyApplication.getInstance(), R.string.permission_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent myIntent = new Intent(Intent.ACTION_PICK);
                myIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // The picked contact comes back in onActivityResult under
                // CONTACT_CHOOSER_ACTIVITY_CODE.
                startActivityForResult(myIntent, CONTACT_CHOOSER_ACTIVITY_CODE);
            }
        });

        btn = findViewById(R.id.notificationButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItem.getFile() == null) {
                    Toast.makeText(DetailActivity.this, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                    return;
                }
                performActionWithDialog(MyActions.notification);
            }
        });

        btn = findViewById(R.id.alarmButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItem.getFile() == null) {
                    Toast.makeText(DetailActivity.this, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                    return;
                }
                performActionWithDialog(MyActions.alarm);
            }
        });

        btn = findViewById(R.id.shareButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItem.getFile() == null) {
                    Toast.makeText(DetailActivity.this, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!MyApplication.getInstance().hasExternalStoragePermission(DetailActivity.this)) {
                    Toast.makeText(MyApplication.getInstance(), R.string.permission_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Any failure, including from getFileMediaUri, lands in the catch below and is
                    // shown with its message.
                    Uri fileURI = mItem.getFileMediaUri();

                    // Share intent
                    String mimeType = "audio/mp3";
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(mimeType);

                    // Stream
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));

                } catch (Exception e) {
                    Toast.makeText(DetailActivity.this, getString(R.string.share_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    public void performActionWithDialog(final String action) {
        // Assigning a default sound writes system settings through RingtoneManager, so both checks
        // must pass before the dialog appears.
        if (!MyApplication.getInstance().hasSettingsPermission(this) || !MyApplication.getInstance().hasAllRequiredPermissions(this)) {
            Toast.makeText(MyApplication.getInstance(), R.string.permission_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String title="";
        String message="";
        switch (action) {
            case MyActions.standard:
                title = getString(R.string.standard_dialog_title);
                message = getString(R.string.standard_dialog_description);
                break;
            case MyActions.notification:
                title = getString(R.string.notification_dialog_title);
                message = getString(R.string.notification_dialog_description);
                break;
            case MyActions.alarm:
                title = getString(R.string.alarm_dialog_title);
                message = getString(R.string.alarm_dialog_description);
                break;
            // An unknown action returns without showing any dialog.
            default:
                return;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            // The action is captured as a final parameter, so the confirmed choice
                            // is the same one that picked the dialog text.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (action) {
                                    case MyActions.standard:
                                        setAsStandardRingtone();
                                        break;
                                    case MyActions.notification:
                                        setAsNotificationRingtone();
                                        break;
                                    case MyActions.alarm:
                                        setAsAlarmRingtone();
                                        break;
                                    default:
                                        return;
                                }

                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }



    public void setAsStandardRingtone() {

        // Change Standard Ringtone
        try {
            Uri uri = mItem.getFileMediaUri();

            // Exceptions are caught and shown with their message appended to the failure text.
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(this, R.string.standard_ringtone_set_ok, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.standard_ringtone_setting_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    public void setAsNotificationRingtone() {
        try {
            Uri uri = mItem.getFileMediaUri();
            // Same flow as the standard ringtone, only with the notification type.
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_NOTIFICATION, uri);
            Toast.makeText(this, R.string.notification_ringtone_set_ok, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.notification_ringtone_setting_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void setAsAlarmRingtone() {
        try {
            Uri uri = mItem.getFileMediaUri();
            // Same flow again, with the alarm type.
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_ALARM, uri);
            Toast.makeText(this, R.string.alarm_ringtone_set_ok, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.alarm_ringtone_setting_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Player

    private void updatePlayerView() {
        // Draws whatever state the player methods last stored in the item.
        progressBar.setVisibility(mItem.progressBarVisibility);
        playButton.setImageResource(mItem.buttonImageDrawable);
    }

    private void playButtonClicked(View view) {
        // Clicks are ignored until the file exists.
        if (mItem.isFileDownloaded() == false ){
            return;
        }

        // No player creates and starts one; a playing player pauses; a paused or finished player
        // restarts from the beginning.
        if (mediaPlayer == null) {
            createMediaPlayerForItem(mItem);
        } else if (mediaPlayer.isPlaying()) {
            pauseMediaplayerForItem(mItem);
        } else {
            restartMediaplayerForItem(mItem);
        }

        updatePlayerView();
        // Creation can fail and leave no player, in which case no polling starts.
        if (mediaPlayer == null) {
            return;
        }
        // This also runs after a pause; the first UpdateTime run then sees no playback, resets the
        // item and stops.
        updateProgressOfProgressBar();
    }


    private void pauseMediaplayerForItem(Ringtone item) {
        // Pausing shows the play icon, hides the bar and zeroes progress, matching the
        // restart-from-zero behaviour below.
        mediaPlayer.pause();

        item.progress = 0;
        item.progressBarVisibility = View.GONE;
        item.buttonImageDrawable = R.drawable.play;
    }

    private void restartMediaplayerForItem(Ringtone item) {
        // Seeking to 0 means pressing play after a pause starts over rather than resuming.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();

        // Update status
        item.progress = 0;
        item.progressBarVisibility = View.VISIBLE;
        item.buttonImageDrawable = R.drawable.pause;
    }

    private void createMediaPlayerForItem(Ringtone item) {
        // Drops any earlier player first, restoring volume if it had been raised.
        releaseMediaPlayer();

        String filename = item.getFilename();
        File cacheDir = MyApplication.getInstance().cacheDir;
        // The file is expected in the application's cache directory under the item's filename.
        String fileStr = cacheDir + "/" + filename;
        File file = new File(fileStr);

        if (shouldUseMaxVolume == false) { // With the phone's current volume
            // MediaPlayer.create returns null when it cannot create the player, which the null
            // check below handles.
            mediaPlayer = MediaPlayer.create(MyApplication.getInstance(), Uri.parse(file.toString()));
        } else { // Play on the alarm stream at its maximum volume
            AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int stream = AudioManager.STREAM_ALARM;
            int maxVolume = audioManager.getStreamMaxVolume(stream);
            // The current alarm volume is saved before raising it so releaseMediaPlayer can put it
            // back.
            originalVolume = audioManager.getStreamVolume(stream);
            audioManager.setStreamVolume(stream, maxVolume, 0);

            // Create
            mediaPlayer = new MediaPlayer();
            // Alarm-stream playback uses its volume, which was just set to maximum, instead of the
            // media volume.
            mediaPlayer.setAudioStreamType(stream);
            try {
                mediaPlayer.setDataSource(MyApplication.getInstance(), Uri.parse(file.toString()));
                mediaPlayer.prepare();
            }catch (Exception e) {
                e.printStackTrace();
                releaseMediaPlayer(); // Puts the alarm volume back and leaves no player
            }
        }
        // A null player here comes from either creation path failing.
        if (mediaPlayer == null) { // The file could not be prepared, so it stays unplayed
            return;
        }

        // Restart
        mediaPlayer.seekTo(0);
        mediaPlayer.start();


        // Update status
        item.progress = 0;
        item.progressBarVisibility = View.VISIBLE;
        item.buttonImageDrawable = R.drawable.pause;
    }

    /**
     * The null check makes repeated calls harmless, so onDestroy after a failed or earlier release
     * does nothing more.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;

            // Restoring only applies in max-volume mode, the only path that changed the volume.
            if (shouldUseMaxVolume) {
                // Reset volume
                AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
            }
        }
    }



    public void updateProgressOfProgressBar() {
        // The bar works in percent: for example, 1500 ms into a 6000 ms clip gives 1500/6000 × 100
        // = 25.
        progressBar.setMax(100);
        maxTime = mediaPlayer.getDuration();
        curTime = mediaPlayer.getCurrentPosition();
        int progress = (int)((float)(curTime)/maxTime * progressBar.getMax());
        progressBar.setProgress(progress);

        // Starts the polling loop that keeps the bar moving while playback continues.
        handler.post(UpdateTime);
    }



    Runnable UpdateTime = new Runnable() {
        public void run() {
            // The loop ends once playback stops or the player is released, resetting the item and
            // redrawing. A naturally finished clip keeps its player, so the next click takes the
            // restart branch.
            if (mediaPlayer == null || mediaPlayer.isPlaying() == false) {
                mItem.resetStatus();
                updatePlayerView();
                return;
            }

            maxTime = mediaPlayer.getDuration();
            curTime = mediaPlayer.getCurrentPosition();
            int progress = (int)((float)(curTime)/maxTime * progressBar.getMax());
            progressBar.setProgress(progress);

            // Rescheduling itself every 100 ms is what keeps the loop alive; returning above is
            // the only exit.
            handler.postDelayed(this, 100); // 100 ms
        }
    };


    /////////////////////////////////////////////////////////////////////////////////
    // Contact ringtone

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or a result from another request is ignored.
        if (requestCode == CONTACT_CHOOSER_ACTIVITY_CODE && resultCode == RESULT_OK) {
            Uri resultUri = data.getData();
            setAsSelectedContactRingtone(resultUri);
        }
    }


    public void setAsSelectedContactRingtone(Uri uri) {
        try {
            // The last path segment of the picked contact URI is taken as its ID and written into
            // the values below.
            String id = uri.getLastPathSegment();

            String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER };
            // A null cursor or an empty result throws inside the try and is reported by the catch
            // at the end.
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            int idColumnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
            String contactId = cursor.getString(idColumnIndex);
            int nameColumnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
            String contactDisplayName = cursor.getString(nameColumnIndex);
            // The update targets the contact row built from the queried ID, and the selection
            // below restricts it to that same ID.
            Uri updateUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
            cursor.close();


            ContentValues values = new ContentValues();
            Uri ringtoneUri = mItem.getFileMediaUri();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            // The contact's ringtone column is set to the same media URI used for the default
            // ringtones.
            values.put(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE, ringtoneUri.toString());
            getContentResolver().update(updateUri, values, ContactsContract.Contacts._ID + "=" + contactId, null);

            Toast.makeText(this, getString(R.string.ringtone_assigned_to_contact) + contactDisplayName, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            // Any failure along the way, from the query to the update, is shown only as the
            // exception message.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
}
