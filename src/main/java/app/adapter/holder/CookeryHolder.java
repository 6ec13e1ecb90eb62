/*
 * Holds one cookery row. bind loads the thumbnail with the given corner radius, sets the name and,
 * when the layout has a level label, writes a difficulty text and background color. A remove
 * label, present only in some layouts, reports the row position to the listener given at bind, and
 * subclasses override onClick for their own buttons.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.Cookery;
import app.net.http.AppUtils;
import app.ui.adapter.ClickableAdapter;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

public class CookeryHolder implements View.OnClickListener {

    public View itemView; //根视图
    public BirdImageView iconView;
    public TextView nameView;
    public TextView levelView;
    public TextView removeView;

    public Context context;
    public int position;
    public ClickableAdapter.OnItemClickListener listener;

    public CookeryHolder(Context ctx, ViewGroup parent, int layout, int pos) {
        context = ctx;
        position = pos;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        itemView = layoutInflater.inflate(layout, parent, false);

        iconView = itemView.findViewById(R.id.cookery_img_icon);
        nameView = itemView.findViewById(R.id.cookery_txv_name);
        levelView = itemView.findViewById(R.id.cookery_txv_level);

        removeView = itemView.findViewById(R.id.cookery_tv_remove);
        // Layouts without a remove label are allowed; the click handler is set only when the view
        // exists.
        if(removeView != null) {
            removeView.setOnClickListener(this);
        }

        itemView.setTag(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cookery_tv_remove) {
            if(listener != null){
                listener.onItemClick(position);
            }
        }
    }

    public void bind(int pos, Cookery cookery, int cornerRadius, ClickableAdapter.OnItemClickListener listener){
        // The listener and position are replaced on each bind, so a reused view reports the row it
        // now shows.
        this.listener = listener;
        position = pos;
        iconView.loadImage(cookery.thumbnail, true, cornerRadius);
        nameView.setText(cookery.name);
        // levelView is optional like removeView, so level text and color are skipped for layouts
        // that lack it.
        if(levelView != null){
            // The fallback text is "Level" plus the number. A label replaces it only when level
            // indexes into DIFFICULTY_LABELS, so level 7 with three labels shows "Level7".
            String value = "Level" + cookery.level;
            if (cookery.level < AppUtils.DIFFICULTY_LABELS.length) {
                value = AppUtils.DIFFICULTY_LABELS[cookery.level];
            }
            levelView.setText(value);

            int levelColor;
            // These are the same thresholds as the add-row marker: below 1 green, below 2 orange,
            // otherwise red.
            if(cookery.level < 1) {
                levelColor = context.getResources().getColor(R.color.cr_green);
            }else if(cookery.level < 2) {
                levelColor = context.getResources().getColor(R.color.cr_orange);
            }else{
                levelColor = context.getResources().getColor(R.color.cr_red);
            }
            levelView.setBackgroundColor(levelColor);
        }
    }
}
