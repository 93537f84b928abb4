/*
 * Activity that lets a Unity game pick audio files: ChooseSongs starts it, and it asks for storage
 * read permission at once. Once the permission is granted, it loads every audio entry from the
 * media store and reads each file's embedded cover. It then shows them in a searchable list and,
 * when the select button is tapped, sends a JSON array of the chosen songs to the Unity object
 * "AudioPicker" and closes. If the permission is refused it sends an error message instead. Cover
 * images for chosen songs are written as JPEGs to a covers folder under the app's external files
 * directory, which ClearCache empties.
 */
package si.fensavo.audiopicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Checked again in onRequestPermissionsResult to tell this request's result apart.
     */
    private static final int REQUEST_CODE = 420;
    private final ArrayList<Song> songs = new ArrayList<>();
    /**
     * Keyed by song id, which is the song's row index in the media query, and shared with every
     * adapter built by updateListViewAdapter.
     */
    private final Map<Integer, Song> selectedSongs = new HashMap<>();

    private Button selectButton;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Nothing is loaded here; the list is built only once the permission result arrives.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
    }

    /*
        Open the AudioPicker activity.
     */
    public static void ChooseSongs(Activity currentActivity) {
        Intent myIntent = new Intent(currentActivity, MainActivity.class);
        currentActivity.startActivity(myIntent);
    }

    /*
     * Clear cached cover images.
     */
    public static void ClearCache(Activity currentActivity) {
        // Same folder saveCoverImage writes to; only the files in it are deleted, not the folder.
        File coversDir = new File(currentActivity.getExternalFilesDir(null).getAbsolutePath() + "/covers");
        if (!coversDir.exists()) {
            return;
        }

        String[] children = coversDir.list();
        for (int i = 0; i < children.length; i++) {
            new File(coversDir,children[i]).delete();
        }
    }

    /*
        This method is called after the request to allow reading external files gets handled.
        If permission to read files has been granted, these files are queried and ListView is initialized.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested, so the first result decides.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Query all songs from external storage
            String[] projection = {
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TITLE,
            };

            // No selection arguments, so every audio row is returned, ordered by file path.
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Audio.Media.DATA);

            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

            int count = cursor.getCount();

            // Add all songs to list
            for (int i = 0; i < count; ++i) {
                cursor.moveToPosition(i);
                Bitmap cover = extractMetadata(cursor.getString(dataColumn));
                Song data = new Song(i, cursor.getString(dataColumn), cursor.getString(titleColumn),
                        cursor.getString(albumColumn), cursor.getString(artistColumn), cover);

                this.songs.add(data);
            }

            cursor.close();

            // Initialize views
            selectButton = findViewById(R.id.selectButton);
            listView = findViewById(R.id.listView);
            SearchView searchView = findViewById(R.id.searchView);

            // An empty query shows every song.
            updateListViewAdapter("");

            selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The message is sent before finish so the selection reaches Unity before the
                    // activity closes.
                    String message = buildJSON();
                    UnityPlayer.UnitySendMessage("AudioPicker", "AudioPickerSuccessCallback", message);
                    finish();
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView.
                    return false;
                }

                public boolean onQueryTextChange(String newText) {
                    updateListViewAdapter(newText);
                    return false;
                }
            });
        } else if (requestCode == REQUEST_CODE) {
            UnityPlayer.UnitySendMessage("AudioPicker", "AudioPickerErrorCallback", "Please enable the permission to access your external storage.");
            finish();
        }
    }

    /*
     * Update the list view adapter based on search result
     */
    public void updateListViewAdapter(String query) {
        // Matching is a case-insensitive substring test on title or artist; for example "bea"
        // keeps a song titled "Beat It".
        ArrayList<Song> filteredSongs = this.songs;
        if (query != null && query != "") {
            filteredSongs = new ArrayList<>();
            String lowerQuery = query.toLowerCase();

            for (Song song : this.songs ) {
                if (song.getTitle().toLowerCase().contains(lowerQuery) || song.getArtist().toLowerCase().contains(lowerQuery)) {
                    filteredSongs.add(song);
                }
            }
        }

        // A new adapter is made on every search change, but it gets the same selection map, so
        // earlier choices stay selected.
        ListViewAdapter adapter = new ListViewAdapter(getApplicationContext(), filteredSongs, this.selectedSongs, this.selectButton);

        listView.setAdapter(adapter);
    }

    /*
        Try to extract the embedded cover picture from an audio file. If there is no embedded image, default icon will be shown.

        :return: bitmap image
    */
    private Bitmap extractMetadata(String path) {
        // Returns null when the file has no embedded picture or when reading or decoding it throws
        // an Exception, which is only logged.
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            Bitmap bitmap = null;

            try {
                mmr.setDataSource(path);

                BitmapFactory.Options opt = new BitmapFactory.Options();
                byte[] art = mmr.getEmbeddedPicture();

                if(art != null)
                {
                    bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, opt);
                }
            } catch (Exception e) {
                Log.d("AudioPicker", e.toString());
            } finally {
                // Runs whether or not reading succeeded, so the retriever's resources are freed on
                // every path.
                mmr.release();
            }

            return bitmap;
        } catch (Throwable t) {
            // release() may declare a checked exception; pass it on unchecked.
            throw sneakyThrow(t);
        }
    }

    /*
     *  Build JSON from selected songs. It also returns the path to the cached cover temporary files.
     *  :return: JSON in String form.
     */
    private String buildJSON() {
        JSONArray json = new JSONArray();

        // Objects appear in HashMap iteration order, not in the order songs were clicked.
        for (Song song : this.selectedSongs.values()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("title", song.getTitle());
                obj.put("album", song.getAlbum());
                obj.put("artist", song.getArtist());
                obj.put("path", song.getPath());
                // A null cover path makes org.json remove the "cover" key, so songs without art,
                // or whose cover could not be saved, have no such field.
                obj.put("cover", saveCoverImage(song));
                json.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json.toString();
    }

    /*
     * Saves cover image to local cache directory. Returns the path to the cover on disk.
     */
    private String saveCoverImage(Song song) {
        // Songs without a cover get no file and a null path.
        if (song.getCover() == null) {
            return null;
        }

        File coversDir = new File(getExternalFilesDir(null).getAbsolutePath() + "/covers");
        if (!coversDir.exists()) {
            // A failed mkdirs is only logged; the later write then fails with an IOException and
            // null is returned.
            if (!coversDir.mkdirs()) {
                Log.d("AudioPicker", "Error opening or creating directory.");
            }
        }

        // The name joins id and title; for example id 3 and title "Intro" give covers/3_Intro.jpg.
        String coverPath = getExternalFilesDir(null).getAbsolutePath() + "/covers/" + song.getId() + "_" + song.getTitle() + ".jpg";
        try {
            // Titles may contain path separators; for example the title "a/../../x" resolves to
            // x.jpg beside the covers folder, so canonical paths are compared and such a path
            // returns null. The trailing separator stops a sibling folder whose name merely starts
            // with "covers" from passing.
            String canonicalCover = new File(coverPath).getCanonicalPath();
            String canonicalDir = coversDir.getCanonicalPath() + File.separator;
            if (!canonicalCover.startsWith(canonicalDir)) {
                Log.d("AudioPicker", "Cover path is outside of the covers directory.");
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Try-with-resources closes the stream even when compress fails; compression uses JPEG at
        // quality 80.
        try (FileOutputStream out = new FileOutputStream(coverPath)) {
            song.getCover().compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return coverPath;
    }

    /**
     * The cast to T is erased, so the throwable is thrown unchanged and unwrapped; the
     * RuntimeException return type only lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
