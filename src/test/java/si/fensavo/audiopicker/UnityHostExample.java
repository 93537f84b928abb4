/*
 * Runs the whole picking flow once and prints what happens, with the host game, the device and the
 * user played by code. A plain Activity calls ChooseSongs, the intent it started builds the
 * picker, and the permission is answered from the "permission" property. On a grant it applies the
 * "query" property, prints each row, taps the positions in "select" and presses Select. Finally it
 * counts cover files before and after ClearCache.
 */
package si.fensavo.audiopicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;

import media.AudioFolderProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The picker's start: plays the Unity game's, the device's and the user's part under Robolectric.
 * mvn -B test -Dtest=UnityHostExample [-Dmusic=folder] [-Dquery=text] [-Dselect=0,2] [-Dpermission=denied]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // This registration must come before the picker is built, so that its query lists the
        // folder named by "music".
        Robolectric.setupContentProvider(AudioFolderProvider.class, MediaStore.AUTHORITY);
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.ChooseSongs(unity);
        // The picker is built from the very intent that ChooseSongs started, as it would be on a
        // device.
        MainActivity picker = Robolectric.buildActivity(MainActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();

        PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        // Only the exact value "denied" refuses; any other value, or none, grants.
        boolean denied = "denied".equals(System.getProperty("permission"));
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED});

        if (!denied) {
            ((SearchView) picker.findViewById(R.id.searchView)).setQuery(System.getProperty("query", ""), false);
            ListView list = picker.findViewById(R.id.listView);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                ImageView cover = row.findViewById(R.id.audioCover);
                // "[cover]" marks rows whose image does not come from default_cover, as in "0:
                // Blue Morning - ANNA LAKE [cover]".
                System.out.println(i + ": " + ((TextView) row.findViewById(R.id.audioTitle)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.audioArtist)).getText()
                        + (shadowOf(cover.getDrawable()).getCreatedFromResId() == R.drawable.default_cover ? "" : " [cover]"));
            }
            String select = System.getProperty("select", "");
            if (!select.isEmpty()) {
                // Positions index the filtered list and each entry is trimmed, so "0, 2" also
                // works. An entry that is not a number throws NumberFormatException and fails the
                // run.
                for (String position : select.split(",")) {
                    list.getAdapter().getView(Integer.parseInt(position.trim()), null, list).performClick();
                }
                picker.findViewById(R.id.selectButton).performClick();
            }
        }

        // A missing covers folder counts as 0. When songs were sent, the first count shows their
        // saved covers.
        File covers = new File(unity.getExternalFilesDir(null), "covers");
        System.out.println("cover files before ClearCache: " + (covers.exists() ? covers.list().length : 0));
        MainActivity.ClearCache(unity);
        System.out.println("cover files after ClearCache: " + (covers.exists() ? covers.list().length : 0));
    }
}
