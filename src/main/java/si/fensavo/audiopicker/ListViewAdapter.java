/*
 * Shows songs as rows with title, artist and cover, and keeps their selection in a map handed in
 * by the caller and keyed by song id. Each row's views are looked up once and kept in a holder
 * stored in the view's tag, so recycled rows skip the lookups. A click on a row adds or removes
 * its song in that map and restyles the row. The select button is shown after any add and hidden
 * when a removal empties the map.
 */
package si.fensavo.audiopicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Map;

public class ListViewAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Song> songs;
    /**
     * Stored as given, so every put and remove below changes the caller's own map and is seen by
     * anything else holding it.
     */
    private final Map<Integer, Song> selectedSongs;
    private final Button selectButton;
    private final LayoutInflater layoutInflater;
    private final Drawable defaultCover;

    public ListViewAdapter(Context context, ArrayList<Song> songs, Map<Integer, Song> selectedSongs, Button selectButton) {
        this.songs = songs;
        this.selectButton = selectButton;
        this.selectedSongs = selectedSongs;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.defaultCover = context.getDrawable(R.drawable.default_cover);
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The position indexes the list this adapter was built with, which may be a filtered
        // subset of all songs.
        final Song song = songs.get(position);
        final ItemHolder holder;
        // A null convertView means no recycled row is available, so a row is inflated and its
        // child views are found once and cached in the holder.
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = layoutInflater.inflate(R.layout.list_item, null);

            holder.cover = convertView.findViewById(R.id.audioCover);
            holder.title = convertView.findViewById(R.id.audioTitle);
            holder.artist = convertView.findViewById(R.id.audioArtist);
            holder.item = convertView.findViewById(R.id.audioItem);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Set content.
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        // Text, cover and selection style are all set again on every bind, because a recycled row
        // still shows whatever song it held before.
        holder.id = position;

        if (song.getCover() == null) {
            holder.cover.setImageDrawable(defaultCover);
        } else {
            holder.cover.setImageBitmap(song.getCover());
        }

        // Set grid item selection state and on click listener.
        setGridItemSelection(holder, song);
        // Each bind replaces the row's listener, so a click always toggles the song now shown, not
        // the one the recycled view first held.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleGridItemSelection(holder, song);
            }
        });

        return convertView;
    }

    private void setGridItemSelection(final ItemHolder holder, Song song) {
        if (selectedSongs.containsKey(song.getId())) {
            selectGridItem(holder);
        } else {
            deselectGridItem(holder);
        }
    }

    /**
     * For example, with only song 5 selected, clicking it removes key 5, the map size becomes 0
     * and the button is hidden; clicking any unselected song puts it and shows the button.
     */
    private void toggleGridItemSelection(final ItemHolder holder, Song song) {
        if (selectedSongs.containsKey(song.getId())) {
            selectedSongs.remove(song.getId());
            deselectGridItem(holder);

            if (selectedSongs.size() == 0) {
                selectButton.setVisibility(View.INVISIBLE);
            }
        } else {
            selectedSongs.put(song.getId(), song);
            selectGridItem(holder);
            selectButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null background clears the outline that selectGridItem sets.
     */
    private void deselectGridItem(ItemHolder holder) {
        holder.item.setBackground(null);
        holder.title.setTextColor(context.getColor(R.color.gray));
        holder.artist.setTextColor(context.getColor(R.color.gray));
    }

    private void selectGridItem(ItemHolder holder) {
        holder.item.setBackground(context.getDrawable(R.drawable.rounded_outline));
        holder.title.setTextColor(context.getColor(R.color.colorAccent));
        holder.artist.setTextColor(context.getColor(R.color.colorAccent));
    }
}
