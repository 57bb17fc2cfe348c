/*
 * Runs SetRingtoneService under Robolectric on an asset track and on a track fetched over HTTP,
 * then uses the ContentResolver to check that each copy was stored and made the default for its
 * sound type. setSound registers a receiver for the service's two result actions and calls
 * onHandleIntent directly. It then idles the main looper so the queued local broadcasts arrive,
 * unregisters the receiver, and returns the action suffixes in order. assertStored compares the
 * stored bytes with the source file and checks the media columns of the stored entry.
 */
package com.mivorio.dev746621.app1059582;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import contenthost.ContentHost;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of the extra keys and the result actions, so stripping it leaves
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.mivorio.dev746621.app1059582.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> setSound(AudioItem item, String folder, int type) {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // The service is built with the intent, but the work runs by calling onHandleIntent on the
        // test thread, so it has finished before the looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return results;
    }

    @Test
    public void copiesAnAssetOrARemoteTrackAndMakesItTheDefault() throws Exception {
        AudioItem chime = new AudioItem("chime2.mp3", "Chime 2", null, AudioItem.Type.ASSET);
        // For an asset item the folder names the asset subfolder; the stored bytes must equal
        // those of src/main/assets/Audio617190/chime2.mp3.
        assertEquals(List.of("RINGTONE_SET"), setSound(chime, "Audio617190", RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertStored(ringtone, "src/main/assets/Audio617190/chime2.mp3", "Ringtones", "Chime 2", "is_ringtone");

        ContentHost host = ContentHost.start(0, new File("stubs/contenthost/www"));
        try {
            AudioItem tone = new AudioItem("http://localhost:" + host.port() + "/audio/tone3.mp3", "Tone 3", null, AudioItem.Type.FILE);
            // A FILE item with a full URL needs no folder, so null is passed; the copy must match
            // the file the local host served.
            assertEquals(List.of("RINGTONE_SET"), setSound(tone, null, RingtoneManager.TYPE_ALARM));
        } finally {
            host.stop();
        }
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertStored(alarm, "stubs/contenthost/www/audio/tone3.mp3", "Alarms", "Tone 3", "is_alarm");
    }

    /**
     * Of the four type columns, only the one named by flag must be 1, and IS_PENDING must be 0, so
     * the entry must be complete and not pending.
     */
    private void assertStored(Uri uri, String original, String folder, String title, String flag) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(original).toPath()), in.readAllBytes());
        }
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(folder, c.getString(c.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)));
            assertEquals(title, c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
            for (String column : new String[] {"is_ringtone", "is_notification", "is_alarm", "is_music"}) {
                // The column name is the assertion message, so a failure shows which flag was
                // wrong.
                assertEquals(column, column.equals(flag) ? 1 : 0, c.getInt(c.getColumnIndex(column)));
            }
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        // No chime9.mp3 exists in the folder, so the service reports ERROR and leaves the
        // notification default unset.
        AudioItem missing = new AudioItem("chime9.mp3", "Chime 9", null, AudioItem.Type.ASSET);
        assertEquals(List.of("ERROR"), setSound(missing, "Audio617190", RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
