/*
 * Builds a chat transcript from plain views: addChatItem appends one row per ChatMessage to a
 * vertical column inside the scroll view. For text and image rows, fromUid above 10 aligns the row
 * left with the round tag first; 10 or less aligns it right with the tag last. Type 0 becomes a
 * ChatTextView bubble, type 1 becomes an image inside a ChatRelLayout, and type 2 becomes a goods
 * card. Any other type leaves an empty padded row. Image and goods bubbles carry the row position
 * as their id and send clicks through onClick to the listener set by setOnItemClickListener.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.ChatMessage;

import app.net.http.AppUtils;

import net.renvodor.masses.R;

public class ChatScrollView extends BirdScrollView implements View.OnClickListener 
{
	/**
	 * Vertical column that holds every row, created by the first addChatItem call.
	 */
	public LinearLayout container;

	/**
	 * Read at field setup and again in the constructor; each dp size below is multiplied by its
	 * density.
	 */
	public DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

	/**
	 * Row padding and tag edge, in dp, converted with density where they are used.
	 */
	public int itemPadding = 10;
	public int avatarSize = 48;

	/**
	 * Receives clicks on image and goods bubbles; it may stay null.
	 */
	public AdapterView.OnItemClickListener itemClickListener;

	public ChatScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		updateMetrics();
		this.displayMetrics = this.getResources().getDisplayMetrics();
		this.setFadingEdgeLength(0);
	}

	/**
	 * Appends one row for cm at the bottom. position is not checked; it becomes the bubble id that
	 * the listener receives, so two rows given the same position report the same value.
	 */
	public void addChatItem(ChatMessage cm, int position)
	{
		// InitView when first loaded
		if(this.container == null)
		{
			this.container = createColumn(LinearLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
			this.addView(container);
		}
		
		// Content container
		LinearLayout content = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Senders with fromUid up to 10 sit on the right and all others on the left; every helper
		// below uses the same threshold.
		contentParams.gravity = cm.fromUid <= 10 ? (Gravity.TOP | Gravity.RIGHT) : (Gravity.TOP | Gravity.LEFT);
		content.setLayoutParams(contentParams);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(contentParams.gravity);
		// At density 2, the 10 dp padding is 20 pixels on each side.
		int padding = (int) (this.itemPadding * this.displayMetrics.density);
		content.setPadding(padding, padding, padding, padding);
		this.container.addView(content);
		
		// Text message
		if(cm.type == 0)
		{
			// The order of the addView calls is the on-screen order: tag before column for left
			// rows, after it for right rows.
			if(cm.fromUid > 10)
			{
				content.addView(createTabView(cm));

				LinearLayout subColumn = createSubColumn(content, cm);
				subColumn.addView(createTextBubble(cm));
				subColumn.addView(createTimeView(cm));
			}
			else
			{
				LinearLayout subColumn = createSubColumn(content, cm);
				subColumn.addView(createTextBubble(cm));
				subColumn.addView(createTimeView(cm));

				content.addView(createTabView(cm));
			}
		}
		// Image message
		else if(cm.type == 1)
		{
			// cm.content is appended as the file name under the thumbnail path, and the result
			// goes through AppUtils.regionUrl.
			String imgUrl = AppUtils.regionUrl("/images/chats/thumbnail/" + cm.content);
			
			if(cm.fromUid > 10)
			{
				content.addView(createTabView(cm));

				LinearLayout subColumn = createSubColumn(content, cm);
				// createBubbleLayout has already added the bubble to subColumn, so only the time
				// view is added here, and it lands below the bubble.
				ChatRelLayout bubble = createBubbleLayout(subColumn, cm, position);
				bubble.addView(createImageView(120, imgUrl, true));				
				subColumn.addView(createTimeView(cm));				
			}
			else
			{
				LinearLayout subColumn = createSubColumn(content, cm);
				ChatRelLayout bubble = createBubbleLayout(subColumn, cm, position);
				bubble.addView(createImageView(120, imgUrl, true));
				subColumn.addView(createTimeView(cm));

				content.addView(createTabView(cm));
			}			
		}
		// Goods message
		else if(cm.type == 2)
		{
			// Goods rows always put the tag first, whatever the sender.
			content.addView(createTabView(cm));

			LinearLayout subColumn = createSubColumn(content, cm);

			// Built inline like createBubbleLayout, but white, with side 3 (left arrow) and a 3 dp
			// radius.
			ChatRelLayout bubble = new ChatRelLayout(this.getContext(), null);
			bubble.setWillNotDraw(false);
			LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			int bubbleMargin = (int) (4.0f * displayMetrics.density);
			bubbleParams.setMargins(bubbleMargin, 0, bubbleMargin, 0);
			bubble.setLayoutParams(bubbleParams);
			bubble.setGravity(cm.fromUid > 10 ? Gravity.LEFT : Gravity.RIGHT);
			
			bubble.setBubbleStyle(
					this.getResources().getColor(R.color.cr_white),
					3,
					(int) (3.0f * displayMetrics.density));
			
			// Replaces the constructor's padding: at density 2 it is 30 px left and right and 20
			// px top and bottom, and the left padding clears the 14 px arrow strip.
			int bubblePaddingV = (int) (10.0f * displayMetrics.density);
			int bubblePaddingH = (int) (15.0f * displayMetrics.density);
			bubble.setPadding(bubblePaddingH, bubblePaddingV, bubblePaddingH, bubblePaddingV);
			// The id is the row position, which onClick passes on as the position argument.
			bubble.setId(position);
			bubble.setOnClickListener(this);
			subColumn.addView(bubble);
			
			// Vertical card inside the bubble: goods tag, cover image, name, then origin line, in
			// that order.
			LinearLayout subBubble = createColumn(LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
			bubble.addView(subBubble);
			
			subBubble.addView(createGoodsTag());
			// With folding false, setMode is not called on this image.
			subBubble.addView(createImageView(160, cm.cover, false));
			
			TextView goodsName = new TextView(this.getContext());
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (24.0f * displayMetrics.density));
			nameParams.gravity = Gravity.CENTER;
			goodsName.setLayoutParams(nameParams);
			goodsName.setGravity(Gravity.CENTER_HORIZONTAL);
			goodsName.setTextSize(16.0f);
			goodsName.setTextColor(getResources().getColor(R.color.cr_black));
			goodsName.setText(cm.goodsName);
			subBubble.addView(goodsName);
			
			TextView goodsInfo = new TextView(this.getContext());
			LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
			infoParams.gravity = Gravity.CENTER;
			goodsInfo.setLayoutParams(infoParams);
			goodsInfo.setGravity(Gravity.CENTER_HORIZONTAL);
			goodsInfo.setTextSize(15.0f);
			goodsInfo.setTextColor(getResources().getColor(R.color.cr_gray));
			goodsInfo.setText(cm.origin);
			subBubble.addView(goodsInfo);
			
			subColumn.addView(createTimeView(cm));	
		}
	}
	
	/**
	 * The bubble is built with null attrs, so color, side and radius are set here directly, and
	 * the paints and paths are rebuilt so they use the new color. Side is 1 (left arrow) for
	 * fromUid above 10 and 2 otherwise.
	 */
	public ChatTextView createTextBubble(ChatMessage cm)
	{
		ChatTextView bubble = new ChatTextView(this.getContext(), null);
		bubble.setWillNotDraw(false);
		LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int bubbleMargin = (int) (4.0f * displayMetrics.density);
		bubbleParams.setMargins(bubbleMargin, 0, bubbleMargin, 0);
		bubble.setLayoutParams(bubbleParams);
		bubble.setGravity(cm.fromUid > 10 ? Gravity.LEFT : Gravity.RIGHT);
		
		// Bubble style: color, arrow side and corner radius
		bubble.color = this.getResources().getColor(cm.fromUid > 10 ? R.color.cr_chat_left : R.color.cr_chat_right);
		bubble.side = cm.fromUid > 10 ? 1 : 2;
		bubble.radius = (int) (3.0f * displayMetrics.density);
		bubble.fillPaint = new Paint();
		bubble.fillPaint.setColor(bubble.color);
		bubble.fillPath = new Path();
		bubble.arrowPaint = new Paint();
		bubble.arrowPaint.setColor(bubble.color);
		bubble.arrowPaint.setStyle(Paint.Style.FILL);
		bubble.arrowPaint.setAntiAlias(true);
		bubble.arrowPath = new Path();
		
		// At density 2, the arrow side gets 40 px of horizontal padding and the other side 24 px;
		// top and bottom get 20 px.
		int bubblePaddingV = (int) (10.0f * displayMetrics.density);
		int bubblePaddingH = (int) (20.0f * displayMetrics.density);
		int bubbleArrowPaddingH = (int) (12.0f * displayMetrics.density);
		bubble.setPadding(cm.fromUid > 10 ? bubblePaddingH : bubbleArrowPaddingH, bubblePaddingV, cm.fromUid > 10 ? bubbleArrowPaddingH : bubblePaddingH, bubblePaddingV);
		
		bubble.setTextSize(16.0f);
		bubble.setTextColor(getResources().getColor(R.color.cr_black));
		// Caps the bubble at 300 dp wide, which is 600 px at density 2.
		bubble.setMaxWidth((int) (300.0f * displayMetrics.density));
		bubble.setChatText(cm.content);
		
		return bubble;
	}
	
	/**
	 * Square image view, edge dp on each side (120 at density 2 gives 240 px), on a black
	 * background, loading url through loadImage. folding true sets mode 2.
	 */
	public BirdImageView createImageView(int edge, String url, boolean folding)
	{
		BirdImageView view = new BirdImageView(this.getContext(), null);
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams((int) ( edge * displayMetrics.density), (int) (edge * displayMetrics.density));
		view.setLayoutParams(viewParams);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setBackgroundColor(getResources().getColor(R.color.cr_black));
		if(folding)
		{
			view.setMode(2);
		}
		view.loadImage(url, true, 0);
		
		return view;
	}
	
	/**
	 * Makes a black ChatRelLayout with square corners, gives it the row position as its id and
	 * this view as its click listener, and adds it to subColumn before returning it, so callers
	 * fill it and then add any sibling below it.
	 */
	public ChatRelLayout createBubbleLayout(LinearLayout subColumn, ChatMessage cm, int position)
	{
		ChatRelLayout bubble = new ChatRelLayout(this.getContext(), null);
		bubble.setWillNotDraw(false);
		LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		int bubbleMargin = (int) (4.0f * displayMetrics.density);
		bubbleParams.setMargins(bubbleMargin, 0, bubbleMargin, 0);
		bubble.setLayoutParams(bubbleParams);
		bubble.setGravity(cm.fromUid > 10 ? Gravity.LEFT : Gravity.RIGHT);
		
		bubble.setBubbleStyle(
				this.getResources().getColor(R.color.cr_black),
				cm.fromUid > 10 ? 1 : 2,
				0);
		
		// At density 2 the arrow side gets 20 px of padding, which clears the 14 px arrow strip,
		// and the other sides get 6 px.
		int bubblePadding = (int) (3.0f * displayMetrics.density);
		int bubbleArrowPaddingH = (int) (10.0f * displayMetrics.density);
		bubble.setPadding(cm.fromUid > 10 ? bubbleArrowPaddingH : bubblePadding, bubblePadding, cm.fromUid > 10 ? bubblePadding : bubbleArrowPaddingH, bubblePadding);
		bubble.setId(position);
		bubble.setOnClickListener(this);
		subColumn.addView(bubble);		
		
		return bubble;
	}
	
	/**
	 * Vertical LinearLayout of the given width whose height wraps its content.
	 */
	public LinearLayout createColumn(int width, int gravity)
	{
		LinearLayout column = new LinearLayout(this.getContext());
		column.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(gravity);
		
		return column;
	}
	
	/**
	 * Weight 1 lets the column fill the row width left over after the tag. It is added to content
	 * at once, so calling this before or after adding the tag decides which side the tag lands on.
	 */
	public LinearLayout createSubColumn(LinearLayout content, ChatMessage cm)
	{
		LinearLayout subColumn = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		subParams.gravity = cm.fromUid > 10 ? (Gravity.TOP | Gravity.LEFT) : (Gravity.TOP | Gravity.RIGHT);
		subColumn.setLayoutParams(subParams);
		subColumn.setOrientation(LinearLayout.VERTICAL);
		subColumn.setGravity(subParams.gravity);			
		content.addView(subColumn);
		
		return subColumn;
	}
	
	/**
	 * Time line under a bubble, indented 8 dp on the sender side and formatted from cm.datetime
	 * with the suggest_datetime template string.
	 */
	public TextView createTimeView(ChatMessage cm)
	{
		TextView timeView = new TextView(this.getContext());
		LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		timeParams.setMargins(0, (int) (5.0f * displayMetrics.density), 0, 0);
		timeView.setLayoutParams(timeParams);			
		timeView.setGravity(cm.fromUid > 10 ? Gravity.LEFT : Gravity.RIGHT);
		int indent = (int) (8.0f * displayMetrics.density);
		timeView.setPadding(cm.fromUid > 10 ? indent : 0, 0, cm.fromUid > 10 ? 0 : indent, 0);
		timeView.setTextSize(14.0f);
		timeView.setTextColor(this.getResources().getColor(R.color.cr_gray));
		timeView.setText(AppUtils.formatDateTemplate(this.getResources().getString(R.string.suggest_datetime), cm.datetime));
		
		return timeView;
	}
	
	/**
	 * Green label that heads a goods card, with its text taken from chat_goods.
	 */
	public TextView createGoodsTag()
	{
		TextView goodsTag = new TextView(this.getContext());
		LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tagParams.gravity = Gravity.CENTER_HORIZONTAL;
		goodsTag.setLayoutParams(tagParams);
		goodsTag.setGravity(Gravity.CENTER_HORIZONTAL);
		int horizontalPadding = (int) (10.0f * displayMetrics.density);
		int verticalPadding = (int) (2.0f * displayMetrics.density);
		goodsTag.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		goodsTag.setBackgroundResource(R.drawable.bg_solid_green_round);
		goodsTag.setTextSize(15.0f);
		goodsTag.setTextColor(this.getResources().getColor(R.color.cr_white));
		goodsTag.setText(this.getResources().getString(R.string.chat_goods));
		
		return goodsTag;
	}
	
	/**
	 * Square tag avatarSize dp on each side (96 px at density 2): green with tab_menu_my text for
	 * fromUid above 10, orange with tab_menu_service otherwise.
	 */
	public TextView createTabView(ChatMessage cm)
	{
		TextView tabView = new TextView(this.getContext());
		int tabSize = (int) (avatarSize * displayMetrics.density);
		tabView.setLayoutParams(new LinearLayout.LayoutParams(tabSize, tabSize));
		tabView.setGravity(Gravity.CENTER);
		tabView.setBackgroundResource(cm.fromUid > 10 ? R.drawable.bg_solid_green_round : R.drawable.bg_solid_orange_round);
		tabView.setTextSize(cm.fromUid > 10 ? 18.0f : 14.0f);
		tabView.setTextColor(this.getResources().getColor(R.color.cr_white));
		tabView.setText(this.getResources().getString(cm.fromUid > 10 ? R.string.tab_menu_my : R.string.tab_menu_service));
		
		return tabView;
	}

	/**
	 * Because the method is final, the constructor's call to it cannot run a subclass override.
	 */
	public final void updateMetrics()
	{
		this.displayMetrics = this.getResources().getDisplayMetrics();
	}

	/**
	 * Forwards a bubble click with a null parent, the clicked view, its id (the row position from
	 * addChatItem) as position, and 0 as id.
	 */
	@Override
	public void onClick(View v)
	{
		if(this.itemClickListener != null)
		{
			this.itemClickListener.onItemClick(null, v, v.getId(), 0);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener ocl)
	{
		this.itemClickListener = ocl;
	}
}
