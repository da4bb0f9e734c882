/*
 * Robolectric tests for the ringtone list screen. Each test first gives the shadow media player
 * every bundled ringtone's length and records each MediaPlayer the app creates, then launches the
 * activity as the launcher would. Small helpers scroll to a row to read its texts and play icon,
 * tap its play button, or open its options dialog and pick an option by its text. The tests cover
 * the listed rows and lengths, one-at-a-time preview playback across the activity's lifecycle, and
 * the three options: default ringtone, message tone and contact ringtone.
 */
package soldatec.songcutter.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import soldatec.songcutter.R;
import soldatec.songcutter.Ringtones;

@RunWith(RobolectricTestRunner.class)
public class RingToneSelectionActivityTest {
    /**
     * Rows follow file order a1 to a58, so row 2 holds this ringtone in every option test.
     */
    private static final String A3 = "android.resource://soldatec.songcutter/raw/a3";
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<RingToneSelectionActivity> screen;
    private RingToneSelectionActivity activity;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        // Must run before the activity is built, because the rows' lengths come from players
        // created while the list is set up.
        Ringtones.tellPlayerLengths();
        // Overrides a58's length with 125000 ms so row 57 reads "2 min, 5 sec": 125000 ms is 125
        // s, which is 2 min and 5 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://soldatec.songcutter/raw/a58"), new ShadowMediaPlayer.MediaInfo(125000, 0));
        // Players are appended in creation order, so the last element is always the newest one,
        // which the tests take as the current preview player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        screen = Robolectric.buildActivity(RingToneSelectionActivity.class, launch).setup();
        activity = screen.get();
        list = (RecyclerView) activity.findViewById(R.id.rv_audio_list);
    }

    private String text(int row, int id) {
        return ((TextView) Ringtones.row(list, row).findViewById(id)).getText().toString();
    }

    private int playImage(int row) {
        ImageView play = Ringtones.row(list, row).findViewById(R.id.iv_recycler_item_play);
        // Returns the drawable's source resource id, so tests compare it with R.mipmap.goplay or
        // R.mipmap.gopause.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    private void tapPlay(int row) {
        Ringtones.row(list, row).findViewById(R.id.iv_recycler_item_play).performClick();
    }

    /** Opens the row's options and returns the dialog's list of options. */
    private ListView options(int row) {
        Ringtones.row(list, row).findViewById(R.id.iv_recycler_item_more).performClick();
        // The latest dialog is the one the click above just opened.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void choose(int row, String option) {
        ListView options = options(row);
        // Checks every option. If no option's text matches, nothing is clicked and the test goes
        // on without error.
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).equals(option)) shadowOf(options).performItemClick(i);
        }
    }

    @Test
    public void listsEveryRingtoneWithItsLength() {
        // One row for each of the 58 bundled ringtones.
        assertEquals(58, list.getAdapter().getItemCount());
        assertEquals("a1", text(0, R.id.tv_recycler_item_file_name));
        assertEquals("0 min, 1 sec", text(0, R.id.tv_recycler_item_duration));
        assertEquals("0 min, 3 sec", text(2, R.id.tv_recycler_item_duration));
        assertEquals("a58", text(57, R.id.tv_recycler_item_file_name));
        assertEquals("2 min, 5 sec", text(57, R.id.tv_recycler_item_duration));
        // Only the adapter's preview player is still held once the lengths are read
        for (MediaPlayer player : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void previewPlaysOneRowAtATime() {
        tapPlay(0);
        MediaPlayer first = players.get(players.size() - 1);
        assertTrue(first.isPlaying());
        assertTrue(first.isLooping());
        // The player's data source is the tapped row's raw resource, a1.
        assertEquals(DataSource.toDataSource(A3.replace("a3", "a1")), shadowOf(first).getDataSource());
        assertEquals(R.mipmap.gopause, playImage(0));
        assertEquals(R.mipmap.goplay, playImage(1));
        // Pausing the activity pauses the preview, and resuming it plays again.
        screen.pause();
        assertFalse(first.isPlaying());
        screen.resume();
        assertTrue(first.isPlaying());

        // Tapping another row releases the first player to END, starts a new one, and swaps the
        // two icons.
        tapPlay(1);
        MediaPlayer second = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(second.isPlaying());
        assertEquals(R.mipmap.goplay, playImage(0));
        assertEquals(R.mipmap.gopause, playImage(1));

        // Tapping the playing row again releases its player and puts back the play icon.
        tapPlay(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertEquals(R.mipmap.goplay, playImage(1));

        tapPlay(0);
        MediaPlayer third = players.get(players.size() - 1);
        // Destroying the activity releases whatever preview is playing.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(third).getState());
    }

    @Test
    public void makeDefaultRingtone() {
        ListView options = options(2);
        assertEquals("Select option", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertArrayEquals(new Object[]{"Make Default Ringtone", "Assign To Contact", "Set As Message Tone"},
                new Object[]{options.getItemAtPosition(0), options.getItemAtPosition(1), options.getItemAtPosition(2)});

        // Position 0 is "Make Default Ringtone", which writes the row's raw URI into the RINGTONE
        // setting.
        shadowOf(options).performItemClick(0);
        assertEquals(A3, Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(activity.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void makeDefaultRingtoneAsksForWriteSettingsFirst() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Denying WRITE_SETTINGS makes the activity ask for it through
        // ACTION_MANAGE_WRITE_SETTINGS with request code 200, and the ringtone setting stays as it
        // was.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        String before = Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);

        choose(2, "Make Default Ringtone");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(200, asked.requestCode);
        assertEquals(before, Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void setAsMessageToneCopiesTheRingtoneOnce() throws Exception {
        // The message tone is expected as a copy of the raw file at system/picx/a3.mp3 under
        // external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), "system/picx/a3.mp3");
        choose(2, "Set As Message Tone");
        byte[] raw;
        try (InputStream in = activity.getResources().openRawResource(R.raw.a3)) {
            raw = new byte[in.available()];
            in.read(raw);
        }
        assertArrayEquals(raw, Files.readAllBytes(copy.toPath()));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first insert is the media store entry for the copy: its path, "a3.mp3" as title, and
        // flagged as a notification sound.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("a3.mp3", insert.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals("file://" + copy.getAbsolutePath(), Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // Moving the copy's time back 60000 ms (one minute) and clearing the setting means an
        // unchanged time after the second choice proves the file was not written again. The reset
        // setting proves the choice still sets the tone.
        long copied = copy.lastModified();
        copy.setLastModified(copied - 60000);
        Settings.System.putString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
        choose(2, "Set As Message Tone");
        assertEquals(copied - 60000, copy.lastModified());
        assertEquals("file://" + copy.getAbsolutePath(), Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void assignToContactGivesTheTappedContactTheRingtone() {
        // The option starts ChooseContactActivity for a result with ACTION_EDIT, the ringtone URI
        // as data, and request code 1.
        choose(2, "Assign To Contact");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, asked.intent.getAction());
        assertEquals(A3, asked.intent.getDataString());
        assertEquals(ChooseContactActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1, asked.requestCode);

        // Two fake contacts, ids 7 and 9, in the two columns the chooser queries.
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME));
        contacts.setResults(new Object[][]{{7L, "Ada"}, {9L, "Bob"}});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Registered before the chooser is built, because its onCreate queries the contacts.
        resolver.setCursor(ContactsContract.Contacts.CONTENT_URI, contacts);
        // Started with the captured intent, so the chooser receives A3 as its data.
        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, asked.intent).setup().get();
        ListView names = (ListView) chooser.findViewById(R.id.lv_contacts);
        assertEquals("Ada", ((TextView) names.getChildAt(0)).getText());
        assertEquals("Bob", ((TextView) names.getChildAt(1)).getText());

        // Tapping position 1 picks Bob, so the single update targets contact 9 and the toast names
        // Bob.
        shadowOf(names).performItemClick(1);
        assertEquals(1, resolver.getUpdateStatements().size());
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 9), update.getUri());
        assertEquals(A3, update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals(chooser.getString(R.string.contact_ringtone_success_message, "Bob"), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
    }
}
