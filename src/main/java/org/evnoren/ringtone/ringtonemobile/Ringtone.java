/*
 * Models one catalog entry: a fixed ID, display name and file name, plus mutable playback fields
 * that DetailActivity reads and writes. The file lives in the application's cache folder under its
 * file name. download fetches it from the server URL resource followed by that name on a
 * background thread, then announces completion with a local broadcast on the main thread. Once the
 * file is downloaded, getFileMediaUri copies it into the shared audio media store and keeps the
 * resulting Uri for the life of this object.
 */
package org.evnoren.ringtone.ringtonemobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A ringtone of the catalog: its file on the ringtone server and in the cache folder, and the
 * playback status that the detail screen shows.
 */
public class Ringtone {

    // Playback status, read and written by DetailActivity
    public int progress;
    public int progressBarVisibility;
    public int buttonImageDrawable;

    private final String id;
    private final String name;
    private final String filename;
    private Uri fileMediaUri; // Set once the file is added to the media store

    public Ringtone(String id, String name, String filename) {
        this.id = id;
        this.name = name;
        this.filename = filename;
        resetStatus();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Puts the item back to stopped: zero progress, hidden bar and the play icon. The constructor
     * calls it so new items start this way.
     */
    public void resetStatus() {
        progress = 0;
        progressBarVisibility = View.GONE;
        buttonImageDrawable = R.drawable.play;
    }

    private File cacheFile() {
        // The path is rebuilt on every call, so isFileDownloaded always reflects the folder as it
        // is at that moment.
        return new File(MyApplication.getInstance().cacheDir, filename);
    }

    public boolean isFileDownloaded() {
        return cacheFile().exists();
    }

    /**
     * The downloaded file, or null while it is not downloaded.
     */
    public File getFile() {
        return isFileDownloaded() ? cacheFile() : null;
    }

    /**
     * Fetches the file from the ringtone server on a background thread. It is written under a
     * temporary name and renamed when complete, then DOWNLOAD_COMPLETE_NOTIFICATION is sent.
     */
    public void download() {
        final MyApplication app = MyApplication.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writing to a .part file keeps the final cache file absent until all bytes are
                // in. Because of this, isFileDownloaded never sees a half-written file.
                File part = new File(app.cacheDir, filename + ".part");
                try {
                    URL url = new URL(app.getString(R.string.ringtone_server_url) + filename);
                    try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(part)) {
                        copy(in, out);
                    }
                    // renameTo reports failure by returning false rather than throwing. Turning
                    // that into an IOException lets it share the cleanup in the catch block below.
                    if (!part.renameTo(cacheFile())) {
                        throw new IOException("Cannot store " + filename);
                    }
                } catch (IOException e) {
                    // Removes any partial file. No broadcast is sent on failure, so listeners
                    // never hear about a failed download.
                    part.delete();
                    Log.e("Ringtone", "Download failed: " + filename, e);
                    return;
                }
                // Posting to the main looper makes local receivers run on the UI thread rather
                // than on this download thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("DOWNLOAD_COMPLETE_NOTIFICATION");
                        // Receivers compare this ID to tell which ringtone finished.
                        intent.putExtra("DOWNLOADED_ITEM_ID_KEY", id);
                        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * The media store Uri of the downloaded file, usable as ringtone, notification and alarm
     * sound. The file is added the first time.
     */
    public Uri getFileMediaUri() throws IOException {
        // Only the first successful call inserts and copies. Later calls return the stored Uri, so
        // repeated set or share actions reuse one media entry.
        if (fileMediaUri == null) {
            ContentResolver resolver = MyApplication.getInstance().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // getFile returns null while the file is not downloaded, so callers must make sure the
            // download has finished first.
            try (InputStream in = new FileInputStream(getFile()); OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            // Stored only after the copy completes. If the copy throws, the field stays null and
            // the next call inserts again.
            fileMediaUri = uri;
        }
        return fileMediaUri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read returns -1 at end of stream. Neither stream is
        // closed here; the callers' try-with-resources blocks close them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
