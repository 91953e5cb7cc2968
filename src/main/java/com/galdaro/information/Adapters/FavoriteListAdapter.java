/*
 * Fills a ListView of favourites in which each row is either a grey section header or a blue
 * clickable-looking entry. The entry is an article with an arrow icon or a city with a location
 * icon, chosen from which fields of the Items object are set.
 */
package com.galdaro.information.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.information.Models.Items;
import com.galdaro.information.R;

import java.util.ArrayList;

public class FavoriteListAdapter extends ArrayAdapter<Items> {

    public FavoriteListAdapter(Context context, ArrayList<Items> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Items items = getItem(position);
        // Reuses a recycled row when given one. Every branch below sets text, size, colour and
        // icon visibility again, so no style carries over from the row's last use.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.favorite_item_list, parent, false);
        }

        TextView tv = convertView.findViewById(R.id.favorite_item);
        ImageView iconList = convertView.findViewById(R.id.icon_list_item);
        // A non-null type marks a header row: 22sp grey text and no icon.
        if (items.getType() != null) {
            tv.setText(items.getType());
            tv.setTextSize(22);
            tv.setTextColor(Color.parseColor("#A0A0A0"));
            iconList.setVisibility(View.GONE);
        } else {
            tv.setTextColor(Color.parseColor("#236AA2"));
            tv.setTextSize(17);
            // An entry with an article id shows its display text with an arrow; otherwise it is
            // treated as a city and shows the city's official name with the location icon.
            if (items.getIdArticle() != null) {
                iconList.setVisibility(View.VISIBLE);
                tv.setText(items.getTextToShow());
                iconList.setImageResource(R.drawable.ic_arrow_right_thin);
            } else {
                iconList.setVisibility(View.VISIBLE);
                tv.setText(items.getCity().getNameOfficial());
                iconList.setImageResource(R.drawable.ic_near_blue);
            }
        }
        return convertView;
    }
}
