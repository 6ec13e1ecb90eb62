/*
 * Inflates one category row and keeps its StateTextView name label. It stores itself as the view's
 * tag so the holder can be fetched back from a reused view.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.StateTextView;

public class CategoryHolder {

    public View itemView; //根视图
    public StateTextView nameView;

    public CategoryHolder(Context context, ViewGroup parent, int layout, int pos) {
        LayoutInflater inflater = LayoutInflater.from(context);
        itemView = inflater.inflate(layout, parent, false);

        nameView = itemView.findViewById(R.id.category_txv_name);

        itemView.setTag(this);
    }
}
