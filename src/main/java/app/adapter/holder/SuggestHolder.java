/*
 * Suggestion row on BaseHolder with content, result, date-time, result title and sign views plus
 * five tag labels. The tags are looked up by fixed ids into slots 0 to 4 and all start selected,
 * leaving text and later state changes to callers.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

public class SuggestHolder extends BaseHolder {

    public TextView contentView;
    public TextView resultView;
    public TextView datetimeView;
    public TextView resultTitleView;
    public BirdImageView signView;
    /**
     * The constructor fills the five slots in this order: quality, service, expensive, express,
     * other.
     */
    public TextView tagViews[] = {
        null, null, null, null, null
    };

    public SuggestHolder(Context context, ViewGroup parent, int layout, int pos) {
        super(context, parent, layout, pos);
        contentView = itemView.findViewById(R.id.suggest_tv_content);
        resultView = itemView.findViewById(R.id.suggest_tv_result);
        datetimeView = itemView.findViewById(R.id.suggest_tv_datetime);
        resultTitleView = itemView.findViewById(R.id.suggest_tv_result_title);
        signView = itemView.findViewById(R.id.suggest_img_sign);

        tagViews[0] = itemView.findViewById(R.id.suggest_tv_item_quality);
        tagViews[1] = itemView.findViewById(R.id.suggest_tv_item_service);
        tagViews[2] = itemView.findViewById(R.id.suggest_tv_item_expensive);
        tagViews[3] = itemView.findViewById(R.id.suggest_tv_item_express);
        tagViews[4] = itemView.findViewById(R.id.suggest_tv_item_other);

        // Each of the five labels is put into the selected view state right after lookup, before
        // any caller changes it.
        for(int i=0; i<5; i++){
            tagViews[i].setSelected(true);
        }
        itemView.setTag(this);
    }
}
