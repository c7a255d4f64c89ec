/*
 * Spinner adapter over a String array of tone names: each row is the afp_item_spinner layout with
 * its song_name text set to the name at that position, and the position doubles as the item id.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AFP_MySpinnerAdapter extends BaseAdapter {
    public String[] Songs;
    Context context;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;
    private TextView txtname;

    public AFP_MySpinnerAdapter(Context context, String[] songs) {
        this.context = context;
        this.Songs = songs;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return Songs.length;
    }

    @Override
    public Object getItem(int position) {
        return Songs[position];
    }

    @Override
    public long getItemId(int position) {
        // Items have no ids of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // A recycled row is reused and only its text is reset; a new row is inflated only when
        // none is given, with no parent attached.
        if (convertView == null)
            vi = inflater.inflate(R.layout.afp_item_spinner, null);
        // The field holds only the text view of the most recently bound row.
        txtname = vi.findViewById(R.id.song_name);
        txtname.setText(Songs[position]);

        return vi;
    }
}
