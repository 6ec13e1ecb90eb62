/*
 * Same shape as the express row holder: it inflates through BaseHolder and exposes the
 * express_tv_name StateTextView, with no bind logic of its own.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.ViewGroup;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.StateTextView;

public class ExpressListHolder extends BaseHolder {

    public StateTextView nameView;

    public ExpressListHolder(Context context, ViewGroup parent, int layout, int pos) {
        super(context, parent, layout, pos);
        nameView = itemView.findViewById(R.id.express_tv_name);

        itemView.setTag(this);
    }
}
