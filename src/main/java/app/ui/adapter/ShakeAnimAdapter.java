/*
 * Shows category icons and names through CategoryIconHolder. Two reserved ids, -1 and -2, get
 * endlessly looping move animations on the icon. The name state is always 0 here, so the inherited
 * selectedPosition has no visible effect. Item ids still come from the parent, so the reserved
 * rows report -1 and -2.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import app.adapter.holder.CategoryIconHolder;
import app.data.CategoryTree;

import java.util.LinkedList;

public class ShakeAnimAdapter extends SelectableListAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        CategoryIconHolder holder;

        if(convertView == null) {
            holder = new CategoryIconHolder(context, viewGroup, layoutRes, position);
            view = holder.itemView;
        } else {
            holder = (CategoryIconHolder)convertView.getTag();
            holder.itemView  = convertView;
            view = convertView;
        }

        CategoryTree obj = items == null ? null : items.get(position);

        holder.nameView.setText(obj.name);
        // State 0 is set on every row to clear any state left on a recycled holder.
        holder.nameView.setState(0);

        holder.iconView.loadImage(obj.iconUrl, true, 24);

        Animation anim;
        // Id -1 bobs the icon vertically between 6 and -6 px every 480 ms, and id -2 shakes it
        // horizontally between -6 and 6 px every 400 ms. Both reverse and repeat forever. Other
        // ids start none and stop any a recycled row still runs.
        if(obj.id == -1) {
            anim = new TranslateAnimation(0, 0, 6, -6);
            // The overshoot interpolator carries the icon slightly past each end offset before it
            // settles, which makes the motion springy.
            anim.setInterpolator(new OvershootInterpolator());
            anim.setDuration(480);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            // Starting an animation on a recycled icon replaces the one it was running for its
            // previous row.
            holder.iconView.startAnimation(anim);
        }else if(obj.id == -2) {
            anim = new TranslateAnimation(-6, 6, 0, 0);
            anim.setInterpolator(new OvershootInterpolator());
            anim.setDuration(400);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            holder.iconView.startAnimation(anim);
        }else {
            holder.iconView.clearAnimation();
        }

        return view;
    }

    public ShakeAnimAdapter(Context ctx, LinkedList<CategoryTree> data, int resId) {
        super(ctx, data, resId);
    }
}
