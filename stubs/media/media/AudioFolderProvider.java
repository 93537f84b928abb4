// Stand-in for the device's media store (the device is not rebuilt here): answers MediaStore's
// audio query with the audio files of one folder, named by the system property "music"
// (stubs/music by default), sorted by path, with the title, artist and album of their own tags,
// read with jaudiotagger.
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class AudioFolderProvider extends ContentProvider {
    // jaudiotagger logs every file it reads; the logger is held here so that it stays silenced.
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        TAGGER_LOG.setLevel(Level.OFF);
    }

    /** The file's tag, or null when it has none; throws when the file is not audio. */
    static Tag tagOf(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File[] files = new File(System.getProperty("music", "stubs/music")).getAbsoluteFile().listFiles();
        Arrays.sort(files);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            Tag tag;
            try {
                tag = tagOf(file);
            } catch (Exception notAudio) {
                continue;
            }
            // Like a device: an untagged file has its name as title, its folder as album.
            String album = field(tag, FieldKey.ALBUM, file.getParentFile().getName());
            cursor.newRow()
                    .add(Media.DATA, file.getPath())
                    .add(Media._ID, cursor.getCount())
                    .add(Media.ARTIST, field(tag, FieldKey.ARTIST, "<unknown>"))
                    .add(Media.ALBUM, album)
                    .add(Media.ALBUM_ID, album.hashCode())
                    .add(Media.TITLE, field(tag, FieldKey.TITLE, file.getName().replaceFirst("\\.[^.]*$", "")));
        }
        return cursor;
    }

    private static String field(Tag tag, FieldKey key, String missing) {
        String value = tag == null ? "" : tag.getFirst(key);
        return value.isEmpty() ? missing : value;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
