package soldatec.songcutter.model;

/**
 * One entry of the ringtone list: its number, title, path (an android.resource URI), duration in
 * milliseconds as text, and whether its preview is playing.
 */
public class Album {
    public String id;
    public String title;
    public String straudioPath;
    public String duration;
    private boolean playing;

    public Album(String id, String title, String straudioPath, String duration, boolean playing) {
        this.id = id;
        this.title = title;
        this.straudioPath = straudioPath;
        this.duration = duration;
        this.playing = playing;
    }

    public String getStraudioPath() {
        return straudioPath;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
