// Stand-in for the device's media decoder (the device is not rebuilt here): Robolectric's own
// retriever shadow returns no embedded picture, so this one reads the artwork of the file given
// to setDataSource(String) with jaudiotagger. Registered in robolectric.properties.
package media;

import android.media.MediaMetadataRetriever;

import java.io.File;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowEmbeddedPicture extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture(int pictureType) {
        try {
            Tag tag = AudioFolderProvider.tagOf(new File(path));
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            return art == null ? null : art.getBinaryData();
        } catch (Exception notAudio) {
            return null;
        }
    }
}
