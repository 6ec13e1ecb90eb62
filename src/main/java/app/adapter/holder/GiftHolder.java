/*
 * Holds one gift row with icon, name, content and a selection checkbox. A checkbox click flips the
 * checked state, logs the position, and reports the row position with the new state to the
 * OnGiftCheckedListener set by the caller. With no listener, the toggle stays local to the view.
 */
package app.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.adapter.GiftAdapter;
import app.util.DebugLog;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdCheckBox;
import net.renvodor.masses.widget.BirdImageView;

public class GiftHolder implements View.OnClickListener {

    public View itemView; //根视图
    public Context context;
    public BirdImageView iconView;
    public TextView nameView;
    public TextView contentView;
    public BirdCheckBox checkBox;

    /**
     * This is set in the constructor and never changed inside this class, so a reused view keeps
     * its first position unless callers assign the field.
     */
    public int position;
    public GiftAdapter.OnGiftCheckedListener listener;

    public GiftHolder(Context ctx, ViewGroup parent, int layout, int pos) {
        context = ctx;
        position = pos;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        itemView = layoutInflater.inflate(layout, parent, false);

        iconView = itemView.findViewById(R.id.gift_img_icon);
        nameView = itemView.findViewById(R.id.gift_txv_name);
        contentView = itemView.findViewById(R.id.gift_txv_content);
        checkBox = itemView.findViewById(R.id.gift_check_select);
        checkBox.setOnClickListener(this);

        itemView.setTag(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gift_check_select) {
            DebugLog.d(DebugLog.builder("buy onClick, pos="), position, "GiftViewHolder");
            // The state is flipped before reporting, so the listener receives the value after the
            // click: a box that was unchecked reports true.
            checkBox.setChecked(!checkBox.isChecked());
            if(listener != null){
                listener.onItemChecked(position, checkBox.isChecked());
            }
        }
    }
}
