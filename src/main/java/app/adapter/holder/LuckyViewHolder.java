/*
 * Holds one list row with a sign image and from, state and name texts, looked up once from the
 * inherited itemView. The holder is stored as the view's tag, so code holding only the row view
 * can fetch it back.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

public class LuckyViewHolder extends BaseHolder {

    public BirdImageView signImage;

    public TextView nameText, stateText, fromText;

    public LuckyViewHolder(Context context, ViewGroup parent, int itemLayoutId, int position) {
        super(context, parent, itemLayoutId, position);

        View root = itemView;

        fromText = (TextView) root.findViewById(R.id.lucky_tv_from);
        stateText = (TextView) root.findViewById(R.id.lucky_tv_state);
        nameText = (TextView) root.findViewById(R.id.lucky_tv_name);

        signImage = (BirdImageView)root.findViewById(R.id.lucky_img_sign);

        root.setTag(this);
    }
}
