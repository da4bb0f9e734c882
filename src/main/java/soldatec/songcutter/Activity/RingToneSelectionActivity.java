/*
 * Lists 58 bundled ringtone resources in a scrolling list, plays a looping preview of one at a
 * time, and lets the user apply an entry as the default ringtone, give it to a contact, or make it
 * the notification sound. onCreate finds the list view, then builds the Album list, reading each
 * duration with a short-lived player, and hands the list to the inner adapter. The adapter owns
 * the one preview player and the Album playing flags, and the activity's lifecycle methods pause,
 * resume and release that same player. Tapping a row's more button stores that row's URI,
 * position, file name and raw id in adapter fields before the option dialog opens, and the
 * dialog's actions read only those fields.
 */
package soldatec.songcutter.Activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import soldatec.songcutter.R;
import soldatec.songcutter.model.Album;

public class RingToneSelectionActivity extends AppCompatActivity {
    private ArrayList<Album> albums = new ArrayList<>();
    private RecyclerView rv_audio_list;
    private AudioListAdapter audioListAdapter;
    /**
     * Used only while the list is built, to read durations; previews go through the adapter's own
     * player, which is the one the lifecycle methods manage.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_tone_selection);
        bindView();
        bind_arraylist_from_raw();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter's player is restarted only if the last tapped Album is still flagged as
        // playing, so a preview stopped by the user stays stopped after returning.
        if (audioListAdapter.mediaPlayer != null && audioListAdapter.album != null && audioListAdapter.album.isPlaying()) {
            audioListAdapter.mediaPlayer.start();
        }
    }

    /**
     * A running preview pauses while the screen is hidden; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioListAdapter.mediaPlayer != null && audioListAdapter.mediaPlayer.isPlaying()) {
            audioListAdapter.mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's preview player is the only one still held at this point, since the
        // list-building players are released as they are used.
        if (audioListAdapter.mediaPlayer != null) {
            audioListAdapter.mediaPlayer.release();
        }
    }

    /**
     * Rebuilds the list from scratch. The activity's player is released first, and each player the
     * loop below makes is released once its duration is read.
     */
    private void bind_arraylist_from_raw() {
        albums.clear();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Bundled ringtones are the raw resources a1 .. a58; a player is created only to read each duration
        for (int i = 1; i <= 58; i++) {
            mediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/raw/a" + i));

            // The duration is stored as a millisecond string, which the adapter later parses both
            // to format the row and to fill the media store record.
            albums.add(new Album(String.valueOf(i), "Ringtone " + i,"android.resource://" + getPackageName() + "/raw/a" + i, String.valueOf(mediaPlayer.getDuration()), false));
            mediaPlayer.release();
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // These labels are matched in lower case by the dialog, so "Make Default Ringtone" selects
        // the "make default ringtone" case; changing a label's text without changing its case
        // string disables that action.
        audioListAdapter = new AudioListAdapter(albums, this,new String[]{"Make Default Ringtone","Assign To Contact","Set As Message Tone"});
        rv_audio_list.setLayoutManager(linearLayoutManager);
        rv_audio_list.setAdapter(audioListAdapter);
    }

    private void bindView() {
        rv_audio_list = (RecyclerView) findViewById(R.id.rv_audio_list);
    }


    public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.MyViewHolder> {
        /**
         * Holds the one running preview; it is set to null whenever a preview is stopped or
         * replaced, so every use checks for null first.
         */
        private MediaPlayer mediaPlayer = new MediaPlayer();
        private ArrayList<Album> audio_list;
        private Context mContext;
        /**
         * The Album last tapped for play or stop, which onResume reads to decide whether to
         * restart playback.
         */
        private Album album;
        private String[] more_options_items;
        /**
         * These four fields describe the row whose more button was tapped last and must be set
         * before showDialog runs, because the dialog callbacks read them rather than the clicked
         * position.
         */
        private String ringtone_uri;
        private int ringtone_position;
        private String ringtone_name;
        private int ringtone_id;

        public AudioListAdapter(ArrayList<Album> audio_list, Context mContext, String[] options_items) {
            this.audio_list = audio_list;
            this.mContext = mContext;
            this.more_options_items = options_items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.audio_list_item, null);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // For a resource URI the last path segment becomes the name, so ".../raw/a7" shows as
            // "a7".
            holder.tv_recycler_item_file_name.setText(new File(audio_list.get(position).straudioPath).getName());

            if (audio_list.get(position).duration != "" && audio_list.get(position).duration != null) {
                // Whole minutes come first, then the seconds left over; for "95000" ms, minutes =
                // 1, total seconds = 95, 95 - 60 = 35, giving "1 min, 35 sec".
                holder.tv_recycler_item_duration.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(audio_list.get(position).duration)), TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(audio_list.get(position).duration)) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(audio_list.get(position).duration)))));
            } else {
                holder.tv_recycler_item_duration.setText("");
            }

            // The icon follows the Album flag, which the play click keeps true for at most one
            // row, so only that row shows the pause image.
            if (audio_list.get(position).isPlaying()) {
                holder.iv_recycler_item_play.setImageResource(R.mipmap.gopause);
            } else {
                holder.iv_recycler_item_play.setImageResource(R.mipmap.goplay);
            }

            holder.iv_recycler_item_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is fixed when the row is bound; notifyDataSetChanged below rebinds
                    // every row, so the listeners are rebuilt with current positions after each
                    // tap.
                    album = audio_list.get(position);
                    if (album != null) {
                        // Tapping a playing row stops and drops the player; tapping any other row
                        // first releases whatever was playing, so two previews never overlap.
                        if (album.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer=null;
                            audio_list.get(position).setPlaying(false);
                            System.out.println("1" +album.isPlaying());
                        } else {
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer=null;
                            }
                            mediaPlayer = MediaPlayer.create(mContext, Uri.parse(album.getStraudioPath()));
                            // Looping keeps the preview going until the user taps again, leaves
                            // the screen, or starts another row.
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                            audio_list.get(position).setPlaying(true);

                        }
                    }
                    // All flags are cleared and then only the tapped row is flagged, and only if
                    // its player is actually running; example: row 3 playing, tap row 5, row 3's
                    // player is released, row 5 starts, and row 5 alone ends up flagged.
                    for (int i = 0; i < audio_list.size(); i++) {
                        audio_list.get(i).setPlaying(false);
                    }
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        audio_list.get(position).setPlaying(true);
                    }
                    notifyDataSetChanged();
                }
            });

            holder.iv_recycler_item_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ringtone_uri=audio_list.get(position).getStraudioPath();
                    ringtone_position=position;

                    // Position 0 gives "a1.mp3" and resource id of raw "a1"; this works because
                    // the list was built in order a1..a58.
                    ringtone_name="a"+(position+1)+".mp3";
                    ringtone_id=mContext.getResources().getIdentifier("a"+(position+1), "raw", mContext.getPackageName());
                    showDialog(ringtone_position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return audio_list.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView iv_recycler_item_icon;
            private ImageView iv_recycler_item_play;
            private ImageView iv_recycler_item_more;
            private TextView tv_recycler_item_file_name;
            private TextView tv_recycler_item_duration;

            public MyViewHolder(View itemView) {
                super(itemView);
                iv_recycler_item_icon = itemView.findViewById(R.id.iv_recycler_item_icon);
                iv_recycler_item_more = itemView.findViewById(R.id.iv_recycler_item_more);
                iv_recycler_item_play = itemView.findViewById(R.id.iv_recycler_item_play);
                tv_recycler_item_file_name = itemView.findViewById(R.id.tv_recycler_item_file_name);
                tv_recycler_item_duration = itemView.findViewById(R.id.tv_recycler_item_duration);
            }

        }

        private void showDialog(final int mposition) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Select option");
            // -1 starts the dialog with no option checked, so a single tap picks an action
            // straight away.
            builder.setSingleChoiceItems(more_options_items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    final String strSelected = more_options_items[position];
                    switch (strSelected.toLowerCase()) {
                        case "edit":
                            startRingdroidEditor(mposition);
                            break;
                        case "delete":
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Confirmation !");
                            builder.setMessage("Are you sure you want to delete this file ?");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    File file = new File(ringtone_uri);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    audio_list.remove(mposition);
                                    notifyDataSetChanged();
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.create();
                            builder.show();
                            break;
                        case "make default ringtone":
                            // From API 23 on, changing system sound settings needs the user's
                            // write-settings grant; without it the grant screen opens with request
                            // code 200 and the break skips the change, so the user must pick the
                            // option again after granting.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.System.canWrite(mContext)) {
                                    ((Activity) mContext).startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mContext.getPackageName())), 200);
                                    break;
                                }
                            }
                            // The default ringtone is pointed straight at the android.resource
                            // URI, with no copy to storage, unlike the message-tone path below.
                            RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, Uri.parse(ringtone_uri));
                            Toast.makeText(mContext, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
                            dialogInterface.dismiss();
                            break;
                        case "assign to contact":
                            chooseContactForRingtone(Uri.parse(ringtone_uri));
                            break;
                        case "set as message tone":
                            // Setting the notification sound needs the same grant as above
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(mContext)) {
                                ((Activity) mContext).startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mContext.getPackageName())), 200);
                                break;
                            }
                            String sdpath = null;
                            File sdfile = null;
                            InputStream inputStream = null;
                            FileOutputStream fileOutputStream = null;

                            // The copy goes under <external storage>/system/picx; mkdirs creates
                            // any missing parent folders, so the second check only matters if picx
                            // alone is missing.
                            sdpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/";
                            File systemFolder = new File(sdpath);
                            if (!systemFolder.exists()) {
                                systemFolder.mkdirs();
                            }
                            File picxFolder = new File(sdpath + "/picx");
                            if (!picxFolder.exists()) {
                                picxFolder.mkdirs();
                            }
                            // The file name comes from ringtone_name, for example "a1.mp3"; if
                            // that file already exists, the copy is skipped and the existing file
                            // is registered again.
                            sdfile = new File(picxFolder, ringtone_name);
                            // Copy the raw resource out to storage once so it can be registered with the media store
                            if (!sdfile.exists()) {
                                try {
                                    inputStream = mContext.getResources().openRawResource(ringtone_id);
                                    fileOutputStream = new FileOutputStream(sdfile);

                                    byte[] buf = new byte[1024];
                                    int numread;
                                    while (true) {
                                        // read returns -1 at end of stream, so the loop ends on
                                        // any count of zero or less, and only the bytes actually
                                        // read are written from the 1 KB buffer.
                                        numread = inputStream.read(buf);
                                        if (numread <= 0) break;
                                        fileOutputStream.write(buf, 0, numread);
                                    }

                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                    inputStream.close();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed copy is closed and removed, and nothing is registered
                                    try {
                                        if (inputStream != null) inputStream.close();
                                        if (fileOutputStream != null) fileOutputStream.close();
                                    } catch (IOException ignored) {
                                    }
                                    sdfile.delete();
                                    // This break leaves the switch, so the dismiss after it still
                                    // closes the dialog.
                                    break;
                                }
                            }

                            ContentValues content = new ContentValues();
                            // DATA holds the file's path, which the media store uses to link the
                            // row to the copied file; SIZE is read after the copy, so it reflects
                            // the bytes on disk.
                            content.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
                            content.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
                            content.put(MediaStore.MediaColumns.SIZE, sdfile.length());
                            content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            // The stored duration string from getDuration is parsed back to an int
                            // here; the flags below mark the entry as a notification sound only.
                            content.put(MediaStore.Audio.Media.DURATION, Integer.parseInt(audio_list.get(ringtone_position).duration));
                            content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                            content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                            content.put(MediaStore.Audio.Media.IS_ALARM, false);
                            content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                            // getContentUriForPath picks the internal or external audio table from
                            // where the path lies, and the copy lies on external storage.
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
                            mContext.getContentResolver().insert(uri, content);
                            // The notification default is set to a file URI for the copy rather
                            // than to the media store row that the insert returned.
                            RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION, Uri.fromFile(sdfile));

                            break;
                    }
                    // Runs after every choice, including the cases that break early, so the option
                    // dialog always closes once something is tapped.
                    dialogInterface.dismiss();
                }
            });
            builder.create();
            builder.show();
        }


        private void chooseContactForRingtone(Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                // The target screen is named explicitly inside this app's package and gets the
                // ringtone URI as the intent data; request code 1 tags the result, and any failure
                // to start it is only logged.
                intent.setClassName("soldatec.songcutter", "soldatec.songcutter.Activity.ChooseContactActivity");
                ((Activity) mContext).startActivityForResult(intent, 1);
            } catch (Exception e) {
                Log.e("Ringdroid", "Couldn't open Choose Contact window");
            }
        }


        private void startRingdroidEditor(int position) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer= null;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(ringtone_uri));
                intent.putExtra("was_get_content_intent", false);
                intent.setClassName("soldatec.songcutter", "soldatec.songcutter.Activity.EditAudioActivity");
                mContext.startActivity(intent);
            } catch (
                    Exception e) {
                Log.e("Ringdroid", "Couldn't start editor");
            }
        }

    }

}
