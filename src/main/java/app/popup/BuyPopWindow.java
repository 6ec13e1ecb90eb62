/*
 * Quantity picker popup for a goods item. Plus and minus change the quantity by the item's sale
 * step within its limits, and refresh rewrites the count, per-piece and price texts. The cart
 * button sends the item and quantity to the application object. goods must be set before any
 * button press or refresh call, since both read it, and app must be set before adding to the cart.
 * The constructor only builds and configures the window and does not show it.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.data.Goods;
import app.net.http.AppUtils;

import java.lang.reflect.Field;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyPopWindow extends PopupWindow implements View.OnClickListener {
	public BirdApplication app;
	public Context context;
	public View contentView;
	/** 加入购物车 */
	public TextView shopcartAddView;
	/** 增加数量 */
	public TextView addView;
	/** 减少数量 */
	public TextView descView;
	/** 价格 */
	public TextView priceView;
	/** 一规格 */
	public TextView apieceView;
	/** 关闭窗口 */
	public TextView cancelView;
	/** 数量 */
	public TextView counterView;
	

	/**
	 * Held as a double and changed only by the add and decrease buttons, starting from 1.
	 */
	public double quantity = 1;
	public Goods goods = null;

	@SuppressLint("InflateParams")
	public BuyPopWindow(Context context) {
		super(context);
		
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		contentView = inflater.inflate(R.layout.popw_buy, null);
		shopcartAddView = (TextView) contentView.findViewById(R.id.popbuy_tv_shopcart_add); 
		addView = (TextView) contentView.findViewById(R.id.popbuy_tv_add); 
		descView = (TextView) contentView.findViewById(R.id.popbuy_tv_desc);
		priceView = (TextView) contentView.findViewById(R.id.popbuy_tv_price);
		apieceView = (TextView) contentView.findViewById(R.id.popbuy_tv_apiece); 
		cancelView = (TextView) contentView.findViewById(R.id.popbuy_tv_cancel);
		counterView = (TextView) contentView.findViewById(R.id.popbuy_tv_counter);
		
		// priceView and apieceView also get this listener but have no case in onClick, so tapping
		// them does nothing.
		shopcartAddView.setOnClickListener(this);
		addView.setOnClickListener(this);
		descView.setOnClickListener(this);
		priceView.setOnClickListener(this);
		apieceView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
        setContentView(contentView);
		try {
			Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
			mLayoutInScreen.setAccessible(true);
			mLayoutInScreen.set(BuyPopWindow.this, true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
        setClippingEnabled(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(context.getResources().getDisplayMetrics().heightPixels);
        setFocusable(true);
        setAnimationStyle(R.style.PopupAnimation);
        // Alpha 0x90 black dims everything around the sheet.
        setBackgroundDrawable(new ColorDrawable(0x90000000));
		
        contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint({ "ClickableViewAccessibility" })
			public boolean onTouch(View v, MotionEvent me) {
				// The title view's top is looked up on each touch. A release above it closes the
				// window, and every touch is consumed.
				int top = contentView.findViewById(R.id.popbuy_tv_title).getTop();
				int y = (int) me.getY();
				if (me.getAction() == MotionEvent.ACTION_UP) {
					if (y < top) {
						BuyPopWindow.this.dismiss();
					}
				}
				return true;
			}
		});
	}

	public final void refresh(double quantity) {
		counterView.setText(String.valueOf(quantity) + goods.unitName);
		// The per-piece line changes only when categoryType is 0 or below and unitPrice is
		// positive, which also keeps the division off zero. For example, quantity 10 with
		// unitPrice 2.5 puts 4 into {{a}}; the int cast truncates, so 10 / 3 gives 3.
		if (goods.categoryType <= 0) {
			if (goods.unitPrice > 0) {
				// 有一规格
				String msg = context.getResources().getString(R.string.goods_apiece);
				msg = msg.replace("{{a}}", String.valueOf((int)(quantity/goods.unitPrice)));
				apieceView.setText(msg);
			}
		}
		String msg = context.getResources().getString(R.string.goods_price);
		// Price is goods.price times quantity divided by 100, then formatted to two decimals. For
		// example, price 1250 and quantity 2 give 25.
		msg = msg.replace("{{a}}", AppUtils.formatDecimal(goods.price * this.quantity / 100, 2));
		priceView.setText(msg);
	}
	
	@Override
	public void onClick(View v) {
		String msg = "";
		double step;
		switch (v.getId()) {
		case R.id.popbuy_tv_shopcart_add:
			// The callback may run after the click returns; it uses the stored context for the
			// toast and dismisses only on success.
			app.addToCart(goods, quantity, new AppUtils.ResultCallback() {
				@Override
				public void onResult(int code, JSONArray datas, JSONObject result) {
					// Dismisses only on code 0. Any other code shows the failure toast.
					if (code == 0) {
						dismiss();
					}
					String text = context.getResources().getString(code == 0 ? R.string.shopcart_data_ok : R.string.shopcart_data_error);
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case R.id.popbuy_tv_desc:
			// A step that would go below saleMin leaves quantity unchanged and shows a toast. For
			// example, quantity 2, saleStep 1 and saleMin 2 give 1 < 2, so quantity stays 2.
			step = quantity - goods.saleStep;
			if (step < goods.saleMin) {
				msg = context.getResources().getString(R.string.goods_min);
				msg = msg.replace("{{a}}", String.valueOf(goods.saleMin));
				msg = msg.replace("{{b}}", goods.unitName);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				break;
			}
			quantity = step;
			refresh(quantity);
			break;
		case R.id.popbuy_tv_cancel:
			this.dismiss();
			break;
		case R.id.popbuy_tv_add:
			// Stock is checked first, then saleMax only when it is positive, so a saleMax of 0 or
			// less sets no per-order cap. For example, stock 5, quantity 5 and step 1 give 6 > 5,
			// which shows the max-count toast.
			step = quantity + goods.saleStep;
			if (step > goods.stock) {
				msg = context.getResources().getString(R.string.goods_max_count);
				msg = msg.replace("{{a}}", String.valueOf(goods.saleMin));
				msg = msg.replace("{{b}}", goods.unitName);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				break;
			}
			if (step > goods.saleMax && 0 < goods.saleMax) {
				msg = context.getResources().getString(R.string.goods_max);
				msg = msg.replace("{{a}}", String.valueOf(goods.saleMax));
				msg = msg.replace("{{b}}", goods.unitName);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				break;
			}
			quantity = step;
			refresh(quantity);
			break;
		}
	}
	
}
