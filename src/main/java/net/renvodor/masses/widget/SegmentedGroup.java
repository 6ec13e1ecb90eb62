/*
 * Styles the buttons of a radio group as one joined segmented control. refreshChildren gives each
 * child a text colour list and a two-state background made of mutated GradientDrawables: filled
 * with the tint when checked, outlined otherwise. Corner radii come from CornerHelper, so only the
 * outer ends are rounded. It also pulls each child except the last back by one stroke width so
 * that neighbouring borders overlap. Styling runs when inflation finishes and whenever the tint
 * changes. Colours, stroke and radius come from resources, overridden by XML attributes.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;

public class SegmentedGroup extends RadioGroup {

    public int tintColor;
    public Float cornerRadius;
    public int checkedTextColor = Color.WHITE;
    public Resources resources;
    public int strokeWidth;
    /**
     * Built once in the constructor from the resolved corner radius.
     */
    public CornerHelper cornerHelper;

    /**
     * Chooses corner radii per child in GradientDrawable order: top-left, top-right, bottom-right,
     * bottom-left, each as an x,y pair.
     */
    public class CornerHelper {
        public final float[] leftRadii;
        public final float[] rightRadii;
        public final float[] middleRadii;
        public final float[] singleRadii;
        public final float[] topRadii;
        public final float[] bottomRadii;
        /**
         * About 0.1dp in pixels. Inner corners get this near-zero radius instead of cornerRadius.
         */
        public final float minRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.1f, getResources().getDisplayMetrics());
        public float[] radii;
        public float cornerRadius;
        /**
         * Cache key for radiiFor: the last group size and index seen. The initial -1 forces the
         * first lookup.
         */
        public int lastChildCount = -1;
        public int lastIndex = -1;

        public float[] radiiFor(View child) {
            int childCount = SegmentedGroup.this.getChildCount();
            int index = SegmentedGroup.this.indexOfChild(child);

            // Only one result is cached, so consecutive calls for different children recompute it.
            // The arrays themselves are all built in the constructor.
            if (lastChildCount != childCount || lastIndex != index) {
                lastChildCount = childCount;
                lastIndex = index;

                // A lone child is rounded on all four corners. With several children, the first
                // gets the left outer corners (top when vertical), the last gets the right
                // (bottom), and the rest get none. For example, three horizontal buttons get left,
                // middle and right radii.
                if (childCount == 1) {
                    radii = singleRadii;
                } else {
                    if (index == 0) {// first
                    /*
                     * left top, right top, right bottom, left bottom
					 */
                        radii = getOrientation() == HORIZONTAL ? leftRadii : topRadii;
                    } else if (index == childCount - 1) {// last
                        radii = getOrientation() == HORIZONTAL ? rightRadii : bottomRadii;
                    } else {
                        radii = middleRadii;
                    }
                }
            }

            return radii;
        }

        public CornerHelper(float cornerRadius) {
            super();
            this.cornerRadius = cornerRadius;
            leftRadii = new float[]{cornerRadius, cornerRadius, minRadius, minRadius, minRadius, minRadius, cornerRadius, cornerRadius};
            rightRadii = new float[]{minRadius, minRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, minRadius, minRadius};
            middleRadii = new float[]{minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius};
            singleRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            topRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, minRadius, minRadius, minRadius, minRadius};
            bottomRadii = new float[]{minRadius, minRadius, minRadius, minRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        }
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        resources = getResources();
        // These resource values are defaults. The attributes read below override them.
        tintColor = resources.getColor(R.color.radio_button_selected_color);
        strokeWidth = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
        cornerRadius = getResources().getDimension(R.dimen.radio_button_conner_radius);

        // The finally block recycles the array even if reading an attribute throws.
        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, AttrStyleable.SegmentedGroup, 0, 0);
        try {
            strokeWidth = (int) array.getDimension(
                    R.styleable.SegmentedGroup_segmentStrokeWidth,
                    getResources().getDimension(R.dimen.radio_button_stroke_border));

            cornerRadius = array.getDimension(
                    R.styleable.SegmentedGroup_segmentCornerRadius,
                    getResources().getDimension(R.dimen.radio_button_conner_radius));

            tintColor = array.getColor(
                    R.styleable.SegmentedGroup_segmentTintColor,
                    getResources().getColor(R.color.radio_button_selected_color));

            checkedTextColor = array.getColor(
                    R.styleable.SegmentedGroup_segmentCheckedTextColor,
                    getResources().getColor(android.R.color.white));
        } finally {
            array.recycle();
        }

        // The helper copies the radius now, so later changes to cornerRadius are not seen.
        cornerHelper = new CornerHelper(cornerRadius);
    }

    /**
     * Restyles every current child with the new tint.
     */
    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;

        refreshChildren();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Children declared in XML exist by this point, so they are styled here once.
        refreshChildren();
    }

    /**
     * Every child must be a Button, and both drawable resources must be GradientDrawable shapes,
     * or the casts throw. Children added later keep their old look until this runs again.
     */
    public void refreshChildren() {
        int count = super.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // Change the corners of the child radio button
            float[] corners = cornerHelper.radiiFor(child);

            // States are matched in order and the first hit wins. Pressed gives gray, unpressed
            // and unchecked gives the tint, and unpressed and checked gives checkedTextColor.
            int states[][] = {
                    {
                            android.R.attr.state_pressed
                    }, {
                    -android.R.attr.state_pressed,
                            -android.R.attr.state_checked
            }, {
                        -android.R.attr.state_pressed,
                            android.R.attr.state_checked
                   }
            };

            int colors[] = {
                    Color.GRAY,
                    tintColor,
                    checkedTextColor
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);

            ((Button) child).setTextColor(colorStateList);
            // mutate gives each child its own drawable state, so recolouring and reshaping it does
            // not change other drawables loaded from the same resource.
            Drawable checked = resources.getDrawable(R.drawable.radio_checked).mutate();
            Drawable unchecked = resources.getDrawable(R.drawable.radio_unchecked).mutate();

            // Change background color
            ((GradientDrawable) checked).setColor(tintColor);
            ((GradientDrawable) checked).setStroke(strokeWidth, tintColor);
            ((GradientDrawable) unchecked).setStroke(strokeWidth, tintColor);

            ((GradientDrawable) checked).setCornerRadii(corners);
            ((GradientDrawable) unchecked).setCornerRadii(corners);

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{
                    -android.R.attr.state_checked
            }, unchecked);
            background.addState(new int[]{
                    android.R.attr.state_checked
            }, checked);

            child.setBackground(background);

            // Update margins for overlapping borders
            if (i < count - 1) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                // The new params object carries width, height and weight, and the margins set
                // below replace the old ones.
                LayoutParams layoutParams = new LayoutParams(params.width, params.height, params.weight);
                if (getOrientation() == HORIZONTAL) {
                    layoutParams.setMargins(0, 0, -strokeWidth, 0);
                } else {
                    layoutParams.setMargins(0, 0, 0, -strokeWidth);
                }
                child.setLayoutParams(layoutParams);
            }

        }
    }

}
