/*
 * Minimal row holder that inflates a layout into the parent without attaching it. It keeps the
 * context and position for subclasses and stores itself as the root view's tag.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseHolder {

    public View itemView;

    public Context context;
    public int position;

    public BaseHolder(Context context, ViewGroup parent, int layout, int pos) {
        this.context = context;
        position = pos;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false applies the parent's layout params but leaves attaching the view to the
        // list that hosts it.
        itemView = inflater.inflate(layout, parent, false);
        itemView.setTag(this);
    }
}
