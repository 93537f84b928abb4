/*
 * Robolectric tests that drive MainActivity through its own views and check what it prints for the
 * host game. setUp registers AudioFolderProvider under the MediaStore authority, so the picker's
 * audio query lists the folder named by the "music" system property (stubs/music by default)
 * sorted by path. It also points System.out at a buffer, where UnityPlayer.UnitySendMessage prints
 * each callback as "gameObject method message". The helpers build on one another: open grants the
 * permission, row and titles read the adapter, and send taps rows, presses Select and parses the
 * JSON the picker sent.
 */
package si.fensavo.audiopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import media.AudioFolderProvider;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Collects everything printed during one test, which includes every callback the picker sends
     * to the game.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Keeps the real standard output so tearDown can restore it after each test.
     */
    private final PrintStream out = System.out;

    @Before
    public void setUp() {
        // This must run before any picker is built, so that its MediaStore query reaches the
        // folder provider.
        Robolectric.setupContentProvider(AudioFolderProvider.class, MediaStore.AUTHORITY);
        // Autoflush is on so that each printed callback is in the buffer as soon as println
        // returns.
        System.setOut(new PrintStream(sent, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        // copyTitled points "music" at a temporary folder, and clearing it makes later tests read
        // stubs/music again.
        System.clearProperty("music");
    }

    /**
     * Setting up the activity makes it request a permission, and answering that same request with
     * GRANTED is what fills the list.
     */
    private static MainActivity open() {
        MainActivity picker = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return picker;
    }

    /**
     * Because convertView is null, every call inflates a new row, so a row fetched after a click
     * or a search shows the adapter's state at that moment.
     */
    private static View row(MainActivity picker, int position) {
        ListView list = picker.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Joins the titles of the rows the adapter now holds, each followed by ';', so three songs
     * give "A;B;C;" and an empty list gives "".
     */
    private static String titles(MainActivity picker) {
        ListView list = picker.findViewById(R.id.listView);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(text(row(picker, i), R.id.audioTitle)).append(';');
        }
        return titles.toString();
    }

    /**
     * Taps the rows in the order given and then presses Select, and expects the whole captured
     * output to begin with the success prefix. Everything after that prefix is parsed as a JSON
     * array.
     */
    private JSONArray send(MainActivity picker, int... positions) throws Exception {
        for (int position : positions) {
            row(picker, position).performClick();
        }
        picker.findViewById(R.id.selectButton).performClick();
        String prefix = "AudioPicker AudioPickerSuccessCallback ";
        String line = sent.toString().trim();
        assertTrue(line, line.startsWith(prefix));
        // After sending its result the picker must also close itself.
        assertTrue(picker.isFinishing());
        return new JSONArray(line.substring(prefix.length()));
    }

    @Test
    public void chooseSongsStartsThePicker() {
        // A plain Activity plays the host game, and ChooseSongs must start an intent aimed at
        // MainActivity.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.ChooseSongs(unity);
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void refusedPermissionSendsTheErrorAndCloses() {
        MainActivity picker = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        // The picker asks for READ_EXTERNAL_STORAGE with request code 420.
        assertEquals(420, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // A refusal must send the error callback and close the picker.
        picker.onRequestPermissionsResult(420, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(sent.toString().startsWith("AudioPicker AudioPickerErrorCallback "));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void grantedPermissionListsSongsInPathOrderWithCovers() {
        MainActivity picker = open();
        // The rows follow the file paths in stubs/music, which the provider sorts. The artist is
        // expected in capitals even though the tag, as sent in JSON, reads "Anna Lake".
        assertEquals("Blue Morning;Green Field;Red Sky;", titles(picker));
        assertEquals("ANNA LAKE", text(row(picker, 1), R.id.audioArtist));

        ImageView art = row(picker, 0).findViewById(R.id.audioCover);
        // Row 0 has embedded artwork, so its image must not come from default_cover. Row 2 has
        // none and falls back to default_cover.
        assertNotEquals(R.drawable.default_cover, shadowOf(art.getDrawable()).getCreatedFromResId());
        ImageView plain = row(picker, 2).findViewById(R.id.audioCover);
        assertEquals(R.drawable.default_cover, shadowOf(plain.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchMatchesTitleOrArtistIgnoringCase() {
        MainActivity picker = open();
        SearchView search = picker.findViewById(R.id.searchView);
        // "anna" matches the artist "Anna Lake" of the first two songs despite the case. "SKY"
        // matches only the title "Red Sky", and an empty query shows all three again.
        search.setQuery("anna", false);
        assertEquals("Blue Morning;Green Field;", titles(picker));
        search.setQuery("SKY", false);
        assertEquals("Red Sky;", titles(picker));
        search.setQuery("", false);
        assertEquals("Blue Morning;Green Field;Red Sky;", titles(picker));
    }

    @Test
    public void tappingTogglesSelectionThatSurvivesSearch() {
        MainActivity picker = open();
        View button = picker.findViewById(R.id.selectButton);
        View first = row(picker, 0);
        TextView title = first.findViewById(R.id.audioTitle);
        // The Select button stays hidden until at least one song is chosen.
        assertEquals(View.INVISIBLE, button.getVisibility());

        // A first tap shows Select and colours the title in colorAccent over a background. A
        // second tap hides Select and turns the title gray again.
        first.performClick();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(picker.getColor(R.color.colorAccent), title.getCurrentTextColor());
        assertNotNull(first.getBackground());
        first.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(picker.getColor(R.color.gray), title.getCurrentTextColor());

        // Filtering to "sky" takes Blue Morning out of the list and clearing the query brings it
        // back. A newly built row 0 must still look selected, so the selection has to be kept
        // apart from the row views.
        first.performClick();
        SearchView search = picker.findViewById(R.id.searchView);
        search.setQuery("sky", false);
        search.setQuery("", false);
        TextView again = row(picker, 0).findViewById(R.id.audioTitle);
        assertEquals(picker.getColor(R.color.colorAccent), again.getCurrentTextColor());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void selectSendsTheChosenSongsWithSavedCovers() throws Exception {
        MainActivity picker = open();
        JSONArray songs = send(picker, 2, 0);
        assertEquals(2, songs.length());
        // Keyed by song id, so the map yields song 0 first.
        JSONObject art = songs.getJSONObject(0);
        JSONObject plain = songs.getJSONObject(1);
        assertEquals("Blue Morning|Colors|Anna Lake", art.getString("title") + "|" + art.getString("album") + "|" + art.getString("artist"));
        assertEquals("Red Sky|Skies|Tom Reed", plain.getString("title") + "|" + plain.getString("album") + "|" + plain.getString("artist"));
        // The path is absolute because the provider lists the folder through its absolute file.
        assertEquals(new File("stubs/music/03_red_sky.mp3").getAbsolutePath(), plain.getString("path"));
        assertFalse(plain.has("cover"));
        File cover = new File(art.getString("cover"));
        assertTrue(cover.isFile());
        // Canonical paths are compared so that two spellings of the same folder count as equal.
        assertEquals(new File(picker.getExternalFilesDir(null), "covers").getCanonicalPath(), cover.getParentFile().getCanonicalPath());
    }

    /**
     * Copies the Blue Morning file, which has artwork, under a new name and rewrites only its
     * title tag. It then points "music" at that folder so the next picker lists the copy, and
     * returns the file so the caller can change more tags.
     */
    private static AudioFile copyTitled(File music, String name, String title) throws Exception {
        File copy = new File(music, name);
        Files.copy(new File("stubs/music/01_blue_morning.mp3").toPath(), copy.toPath());
        AudioFile audio = AudioFileIO.read(copy);
        audio.getTag().setField(FieldKey.TITLE, title);
        audio.commit();
        System.setProperty("music", music.getPath());
        return audio;
    }

    @Test
    public void aTitleLeadingOutOfCoversGetsNoCover() throws Exception {
        // Used as a file name, the title "../x" would point one folder up from covers. The song
        // must still be sent with that title, but with no cover and no x.jpg in the files folder.
        copyTitled(Files.createTempDirectory("music").toFile(), "x.mp3", "../x");

        MainActivity picker = open();
        JSONObject song = send(picker, 0).getJSONObject(0);
        assertEquals("../x", song.getString("title"));
        assertFalse(song.has("cover"));
        assertFalse(new File(picker.getExternalFilesDir(null), "x.jpg").exists());
    }

    @Test
    public void songsWithTheSameTitleKeepTheirOwnCovers() throws Exception {
        File music = Files.createTempDirectory("music").toFile();
        copyTitled(music, "a.mp3", "Same");
        AudioFile other = copyTitled(music, "b.mp3", "Same");
        other.getTag().deleteArtworkField();
        // A PNG from the app's drawables replaces the second copy's artwork, so the two images
        // differ.
        other.getTag().setField(ArtworkFactory.createArtworkFromFile(new File("src/main/res/drawable/rounded_outline.png")));
        other.commit();

        // The temporary folder is sorted by path, so position 0 is a.mp3 and position 1 is b.mp3.
        JSONArray songs = send(open(), 0, 1);
        File first = new File(songs.getJSONObject(0).getString("cover"));
        File second = new File(songs.getJSONObject(1).getString("cover"));
        assertNotEquals(first, second);
        assertFalse(Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath())));
    }

    @Test
    public void clearCacheDeletesCoversAndSkipsAMissingFolder() throws Exception {
        // ClearCache must do nothing when there is no covers folder. Once a file is in it,
        // ClearCache must empty the folder but keep it, since covers.list() would return null for
        // a missing folder.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        File covers = new File(unity.getExternalFilesDir(null), "covers");
        MainActivity.ClearCache(unity);
        assertFalse(covers.exists());

        covers.mkdirs();
        assertTrue(new File(covers, "a.png").createNewFile());
        MainActivity.ClearCache(unity);
        assertEquals(0, covers.list().length);
    }
}
