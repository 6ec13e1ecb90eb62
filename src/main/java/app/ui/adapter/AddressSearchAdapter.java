/*
 * Lists PoiItem search results. Each row shows a title, a subtitle joined from the city, area name
 * and snippet, and a check mark only on the row at selectedIndex. Rows keep a ViewHolder in the
 * view's tag so that recycled views skip the findViewById lookups. Item ids are simply the
 * positions.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

import net.renvodor.masses.R;

public class AddressSearchAdapter extends BaseAdapter {

    public List<PoiItem> items;
    public Context context;
    /**
     * Starts at 0, so the first result shows the check mark before any selection is made.
     */
    public int selectedIndex = 0;

    public AddressSearchAdapter(Context cxt) {
        context = cxt;
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with the parent for layout params but not attached, because the list view
            // attaches the row itself.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.it_address_search_result, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // For a position past the end of items, the recycled row is returned with its old content
        // unchanged.
        if (position < items.size()) {
            PoiItem item = items.get(position);
            holder.titleView.setText(item.getTitle());
            // The three parts are joined with no separator; a city "A", area "B" and snippet "C"
            // give "ABC".
            holder.subtitleView.setText(item.getCityName() + item.getAdName() + item.getSnippet());
            holder.checkView.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
            // The subtitle is hidden only on the first row, and only when its POI id equals
            // "regeo".
            holder.subtitleView.setVisibility(position == 0 && item.getPoiId().equals("regeo") ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public ImageView checkView;

        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.text_title);
            subtitleView = (TextView) view.findViewById(R.id.text_title_sub);
            checkView = (ImageView) view.findViewById(R.id.image_check);
        }
    }
}
