/*
 * Row holder built on BaseHolder that exposes a single StateTextView name label from the inflated
 * layout, leaving its text and state to callers.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.ViewGroup;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.StateTextView;

public class ExpressHolder extends BaseHolder {

    public StateTextView nameView;

    public ExpressHolder(Context context, ViewGroup parent, int layout, int pos) {
        super(context, parent, layout, pos);
        nameView = itemView.findViewById(R.id.express_tv_name);

        itemView.setTag(this);
    }
}
