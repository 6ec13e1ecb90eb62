/*
 * Shows the prize-winner list: each Notice row gets a source label chosen from fromUser, a
 * delivery state text and a finished icon chosen from read, plus the type name.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import net.renvodor.masses.R;
import app.adapter.holder.LuckyViewHolder;
import app.data.Notice;

/**
 * 中奖名单适配器
 */
public class LuckyAdapter extends BaseListAdapter<Notice> {
    public LuckyAdapter(Context context, LinkedList<Notice> items, int layoutRes) {
        super(context, items, layoutRes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LuckyViewHolder holder = null;
        View            view   = null;
        if (convertView == null) {
            holder = new LuckyViewHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            holder          = (LuckyViewHolder) convertView.getTag();
            holder.itemView = convertView;
            view            = convertView;
        }

        Notice data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        holder.position = position;

        String fromZero       = holder.context.getResources().getString(R.string.lucky_from0);
        String fromOne        = holder.context.getResources().getString(R.string.lucky_from1);
        String fromTwo        = holder.context.getResources().getString(R.string.lucky_from2);
        // fromUser 0 or below keeps lucky_from0, exactly 1 picks lucky_from1, and 2 or more picks
        // lucky_from2; for example fromUser 3 passes the outer test but not the inner one.
        String fromText       = fromZero;
        if (data.fromUser >= 1) {
            fromText       = fromTwo;
            if (data.fromUser == 1) {
                fromText       = fromOne;
            }
        }

        holder.fromText.setText(fromText);

        String flagText       = holder.context.getResources().getString(R.string.lucky_flag_not_deliver);
        String finishText     = holder.context.getResources().getString(R.string.lucky_flag_deliver);
        // Any read above 0 shows the delivered text.
        if (	  data.read  > 0) {
            flagText       = finishText;
        }

        holder.stateText.setText(     flagText);
        holder.nameText .setText(     data.typeName);

        int     imageRes   = 0;
        // Only read equal to 1 gets the finished icon; read 2 shows the delivered text with no
        // icon.
        if (data.read == 1) {
            imageRes   = R.drawable.ic_finished;
        }
        // signImage may be absent from the layout; a resource of 0 clears the image and hides the
        // view, so a recycled row loses an earlier icon.
        if (holder.signImage != null) {
            holder.signImage.setImageResource(imageRes);
            holder.signImage.setVisibility(  imageRes > 0 ? View.VISIBLE : View.GONE);
        }

        return view;
    }
}
