/*
 * Launches the ringtone list under Robolectric as the launcher would, then prints the activity's
 * title and one line per row with the file name and duration. Lengths are given to the shadow
 * media player first, so the printed durations match the bundled files. Each row is reached
 * through Ringtones.row, which scrolls the list so that rows off screen have views to read.
 */
package soldatec.songcutter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import soldatec.songcutter.Activity.RingToneSelectionActivity;

/**
 * Starts the app under Robolectric as the launcher would and prints what the screen shows.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Without this, the shadow player would know no lengths and the durations could not be
        // shown.
        Ringtones.tellPlayerLengths();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        RingToneSelectionActivity activity = Robolectric.buildActivity(RingToneSelectionActivity.class, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_audio_list);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolls to row i first, since only laid-out rows have views.
            View row = Ringtones.row(list, i);
            System.out.println(((TextView) row.findViewById(R.id.tv_recycler_item_file_name)).getText() + "  " + ((TextView) row.findViewById(R.id.tv_recycler_item_duration)).getText());
        }
    }
}
