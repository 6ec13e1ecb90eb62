/*
 * Holds one service row with icon, name, content, price and money views plus a selection checkbox.
 * Clicking the checkbox flips its state and passes the row position and new state to the
 * OnCheckedListener assigned by the caller. The class fills no text itself.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.adapter.ServiceAdapter;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdCheckBox;
import net.renvodor.masses.widget.BirdImageView;

public class ProcessHolder implements View.OnClickListener {

    public View itemView; //根视图
    public BirdImageView iconView;
    public TextView nameView;
    public TextView contentView;
    public TextView priceView;
    public BirdCheckBox checkBox;
    public TextView moneyView;
    public TextView yuanView;

    /**
     * Fixed at construction, so callers that reuse the view must assign it themselves for clicks
     * to report the right row.
     */
    public int position;
    public ServiceAdapter.OnCheckedListener listener;

    public ProcessHolder(Context context, ViewGroup parent, int layout, int pos){
        position = pos;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        itemView = layoutInflater.inflate(layout, parent, false);

        iconView = itemView.findViewById(R.id.processe_img_icon);
        nameView = itemView.findViewById(R.id.processe_txv_name);
        contentView = itemView.findViewById(R.id.processe_txv_content);
        priceView = itemView.findViewById(R.id.processe_txv_price);
        checkBox = itemView.findViewById(R.id.processe_check_select);
        moneyView = itemView.findViewById(R.id.processe_txv_money);
        yuanView = itemView.findViewById(R.id.processe_txv_yuan);

        checkBox.setOnClickListener(this);

        itemView.setTag(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.processe_check_select) {
            // The toggle is done here, so isChecked on the next line already returns the state
            // after the click.
            checkBox.setChecked(!checkBox.isChecked());
            if(listener != null){
                listener.onCheckedChanged(position, checkBox.isChecked());
            }
        }
    }
}
