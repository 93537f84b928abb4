/*
 * Holds one audio file's media-store id, file path, title, album, artist and decoded cover as a
 * value whose fields are each set once by the constructor and then only read back through the
 * getters.
 */
package si.fensavo.audiopicker;

import android.graphics.Bitmap;

/**
 * One audio file from the device's media store, with its decoded cover or null.
 */
public class Song {
    private final int id;
    private final String path;
    private final String title;
    private final String album;
    private final String artist;
    private final Bitmap cover;

    /**
     * No argument is checked, so any of them may be null, and each getter returns exactly the
     * reference or number passed in here.
     */
    public Song(int id, String path, String title, String album, String artist, Bitmap cover) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.cover = cover;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public Bitmap getCover() {
        return cover;
    }
}
