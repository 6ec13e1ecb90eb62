/*
 * Inflates a row showing a value, a date-time and a type label, and keeps the context for later
 * resource lookups. There is no bind step, so callers set the three text views directly after
 * construction. The pos argument is accepted but not stored.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.renvodor.masses.R;

public class DistribHolder {

    public View itemView; //根视图
    public Context context;
    public TextView valueView;
    public TextView datetimeView;
    public TextView typeView;

    public DistribHolder(Context ctx, ViewGroup parent, int layout, int pos) {
        context = ctx;
        LayoutInflater inflater = LayoutInflater.from(context);
        itemView = inflater.inflate(layout, parent, false);
        valueView = itemView.findViewById(R.id.distrib_tv_value);
        datetimeView = itemView.findViewById(R.id.distrib_tv_datetime);
        typeView = itemView.findViewById(R.id.distrib_tv_type);

        itemView.setTag(this);
    }
}
