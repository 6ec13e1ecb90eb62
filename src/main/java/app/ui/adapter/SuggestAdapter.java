/*
 * Renders Complaint rows through SuggestHolder. Each row shows the complaint text, a reply block
 * and title only when flag is above 0, a date text filled from a template, five type tags, and a
 * sign image. The sign is shifted upward by a negative top margin whose size depends on whether a
 * reply exists.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.adapter.holder.SuggestHolder;
import app.data.Complaint;

import java.util.Date;
import java.util.LinkedList;

import net.renvodor.masses.R;

/**
 * ListView Adapter
 *
 */

public class SuggestAdapter extends BaseListAdapter<Complaint> {

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = null;
        SuggestHolder holder;

        if(convertView == null) {
            holder = new SuggestHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (SuggestHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        Complaint obj = items == null ? null : items.get(position);

        holder.position = position;

        holder.contentView.setText(obj.content);
        holder.resultView.setText(obj.result);
        // Flag 0 hides both the result text and its title; any positive flag shows both.
        holder.resultView.setVisibility(obj.flag > 0 ? View.VISIBLE : View.GONE);
        holder.resultTitleView.setVisibility(obj.flag > 0 ? View.VISIBLE : View.GONE);

        String pattern = holder.context.getResources().getString(R.string.suggest_datetime);
        // The datetime is in seconds; multiplying by a long gives milliseconds without int
        // overflow.
        Date date = new Date(obj.datetime * 1000L);
        // getYear counts from 1900 and getMonth from 0, which the offsets correct. Values are not
        // zero-padded, so 9:05 gives hour "9" and minute "5".
        String dts = pattern.replace("{{y}}", String.valueOf(date.getYear() + 1900))
                .replace("{{M}}",String.valueOf(date.getMonth() + 1))
                .replace("{{d}}",String.valueOf(date.getDate()))
                .replace("{{h}}",String.valueOf(date.getHours()))
                .replace("{{m}}",String.valueOf(date.getMinutes()))
                .replace("{{s}}",String.valueOf(date.getSeconds()));
        holder.datetimeView.setText(dts);

        // Tag i, for i from 0 to 4, is selected when indexOf finds the text of i in types.
        for(int i = 0; i < 5; ++i) {
            int index = obj.types.indexOf(String.valueOf(i));
            holder.tagViews[i].setSelected(index >= 0);
        }

        int imgId = R.drawable.ic_suggest0;
        if(obj.flag > 0) {
            imgId = R.drawable.ic_suggest1;
        }

        int flag = obj.flag;
        holder.signView.setImageResource(imgId);
        holder.signView.setVisibility(imgId > 0 ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.signView.getLayoutParams();
        if(lp != null) {
            float density = holder.context.getResources().getDisplayMetrics().density;
            // The margin is 240 dp without a reply and 332 dp with one, converted to pixels and
            // negated; at density 2 this gives -480 or -664 px.
            int top = -(int)(density * (flag == 0 ? 240 : 332));
            lp.setMargins(0, top, 0, 0);
            holder.signView.setLayoutParams(lp);
        }


        return view;
    }

    public SuggestAdapter(Context ctx, LinkedList<Complaint> data, int resId) {
        super(ctx, data, resId);
    }
}
