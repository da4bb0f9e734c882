package soldatec.songcutter.model;

/**
 * One entry of the ringtone list: its path (an android.resource URI), duration in milliseconds as
 * text, and whether its preview is playing. The list reads neither the number nor the title.
 */
public class Album {
    public String straudioPath;
    public String duration;
    private boolean playing;

    /**
     * id and title are accepted but not kept. Only the path, the duration and the playing flag are
     * stored.
     */
    public Album(String id, String title, String straudioPath, String duration, boolean playing) {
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
