/*
 * Inflates a store row with name and address views, and keeps its position plus title and subtitle
 * strings. The strings start empty and this class never writes them to the views. The holder is
 * stored as the view's tag.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.renvodor.masses.R;

public class StoreHolder {

    public View itemView; //根视图
    public TextView nameView;
    public TextView addressView;

    public int position;
    public String title = "";
    public String subtitle = "";

    public StoreHolder(Context context, ViewGroup parent, int layout, int pos) {
        position = pos;
        LayoutInflater inflater = LayoutInflater.from(context);
        itemView = inflater.inflate(layout, parent, false);

        nameView = itemView.findViewById(R.id.store_tv_name);
        addressView = itemView.findViewById(R.id.store_tv_address);

        itemView.setTag(this);
    }
}
