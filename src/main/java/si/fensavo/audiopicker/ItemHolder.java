package si.fensavo.audiopicker;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of one list row, kept in the row's tag.
 */
public class ItemHolder {
    public ImageView cover;
    public TextView title;
    public TextView artist;
    public RelativeLayout item;
    public int id;
}
