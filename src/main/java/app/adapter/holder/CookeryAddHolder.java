/*
 * Cookery row with an add button and a colored level marker. bindCookery sizes the icon, fills the
 * shared fields through the base bind, then paints the marker by difficulty and pulls it up by the
 * icon height so it overlays the icon. Clicks on the add label report the row position to the
 * OnIndexClickListener given at bind time.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Cookery;
import app.ui.adapter.SizedClickableAdapter;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.TriangleView;

public class CookeryAddHolder extends CookeryHolder {

    public TriangleView levelMarker;
    public TextView addView;

    public SizedClickableAdapter.OnIndexClickListener addListener;

    public CookeryAddHolder(Context context, ViewGroup parent, int layout, int pos) {
        super(context, parent, layout, pos);

        levelMarker = itemView.findViewById(R.id.cookery_tlv_level);
        addView = itemView.findViewById(R.id.cookery_tv_add);
        addView.setOnClickListener(this);

        itemView.setTag(this);
    }


    /**
     * The icon height is set before the base bind. The base bind gets a null listener, so clicks
     * reach only addListener.
     */
    public void bindCookery(int pos, Cookery cookery, int cornerRadius, int height, SizedClickableAdapter.OnIndexClickListener listener){
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = height;
            iconView.setLayoutParams(layoutParams);
        }

        super.bind(pos, cookery, cornerRadius, null);
        addListener = listener;

        //等级标签进行背景复位
        levelView.setBackgroundColor(0x00ffffff);

        int levelColor;
        // Level 0 or below gives green, 1 gives orange, and 2 and above give red.
        if(cookery.level < 1) {
            levelColor = context.getResources().getColor(R.color.cr_green);
        }else if(cookery.level < 2) {
            levelColor = context.getResources().getColor(R.color.cr_orange);
        }else{
            levelColor = context.getResources().getColor(R.color.cr_red);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)levelMarker.getLayoutParams();
        // A negative top margin equal to the icon height moves the marker up over the icon; with
        // height 240 the marker starts 240 pixels above its normal slot.
        params.setMargins(0, -height, 0, 0);
        levelMarker.setBkColor(levelColor);

        levelMarker.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cookery_tv_add) {
            if(addListener != null){
                addListener.onItemSelected(position);
            }
        }
    }
}
