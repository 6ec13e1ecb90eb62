/*
 * Gathers the custom widgets' generated styleable attribute arrays under one class, so widget code
 * refers to them here instead of to R directly.
 */
package app.ui;

import net.renvodor.masses.R;

/**
 * Attribute arrays for obtainStyledAttributes, declared in res/values/attrs.xml. The widgets read
 * them by index, in the order the attrs are declared there.
 */
public final class AttrStyleable {
    /**
     * Each array holds attribute resource ids. The TypedArray that obtainStyledAttributes returns
     * has the same length and order, so index 0 is the first attr in the array.
     */
    public static final int[] ArrowView = R.styleable.ArrowView;
    public static final int[] BirdImageView = R.styleable.BirdImageView;
    public static final int[] ChatRelLayout = R.styleable.ChatRelLayout;
    public static final int[] ChatTextView = R.styleable.ChatTextView;
    public static final int[] GoodsHorizontalScrollView = R.styleable.GoodsHorizontalScrollView;
    public static final int[] HzViewIndicator = R.styleable.HzViewIndicator;
    public static final int[] ItemHorizontalScrollView = R.styleable.ItemHorizontalScrollView;
    public static final int[] MarkTextView = R.styleable.MarkTextView;
    public static final int[] SegmentedGroup = R.styleable.SegmentedGroup;
    public static final int[] StateTextView = R.styleable.StateTextView;
    public static final int[] TriangleView = R.styleable.TriangleView;
}
