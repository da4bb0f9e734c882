package soldatec.songcutter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** What the start and the tests share: the ringtones' lengths for the player, and a row of the list. */
public class Ringtones {
    /**
     * Robolectric's media player knows no file's length until it is told. This tells it the length
     * of each bundled raw ringtone, read from the mp3 as a phone's player would.
     */
    public static void tellPlayerLengths() throws Exception {
        // The path is resolved against the working directory, so tests must run from the module
        // root. Every file in the raw folder is read as an mp3.
        for (File mp3 : new File("src/main/res/raw").listFiles()) {
            // The file name without .mp3 is the resource name used in the android.resource URI.
            String name = mp3.getName().replace(".mp3", "");
            int length = (int) new Mp3File(mp3.getPath()).getLengthInMilliseconds();
            // A preparation delay of 0 lets the fake player become prepared at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://soldatec.songcutter/raw/" + name), new ShadowMediaPlayer.MediaInfo(length, 0));
        }
    }

    /** Scrolls the list to the row, as a user would, and returns the row's view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Running the main looper lets the scroll and layout finish. Until then, the row may have
        // no view.
        ShadowLooper.idleMainLooper();
        return list.getLayoutManager().findViewByPosition(position);
    }
}
