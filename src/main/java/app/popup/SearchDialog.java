/*
 * Builds a white, full-screen search page once in the constructor and refills it on each call to
 * show. show rebuilds the history row newest first and the hot-keyword row in array order, then
 * displays the popup. The keyboard action, the search button and a tapped keyword chip all end in
 * search, which trims the text before passing it on. The dialog is the single click listener for
 * its buttons and for every chip it creates, and onClick tells them apart by view id.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.WarpLinearLayout;

import app.net.http.AppUtils;

import org.json.JSONArray;

/**
 * Full-screen search page below the status bar (headerHeight). It lists the past keywords and the
 * hot keywords; a submitted keyword or a tapped one goes to the listener's onSearch, and clear
 * goes to onClear. The listener dismisses the dialog itself.
 */
public class SearchDialog extends PopupWindow implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * onSearch receives a trimmed key, which may be empty. onClear is called after the history row
     * has already been hidden here.
     */
    public interface SearchListener {
        void onSearch(String key);

        void onClear();
    }

    /**
     * Root of popw_search, with headerHeight added to its top padding.
     */
    public View view;
    public Context context;
    public SearchListener listener;

    public EditText keyInput;
    public TextView searchButton;
    public TextView cancelButton;
    public TextView clearButton;
    public LinearLayout historyLayout;
    public WarpLinearLayout historyItems;
    public WarpLinearLayout hotItems;

    @SuppressLint("InflateParams")
    public SearchDialog(Context context, int headerHeight, SearchListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popw_search, null);
        // The page starts below the status bar.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + headerHeight, view.getPaddingRight(), view.getPaddingBottom());

        keyInput = (EditText) view.findViewById(R.id.popsearch_et_key);
        searchButton = (TextView) view.findViewById(R.id.popsearch_tv_search);
        cancelButton = (TextView) view.findViewById(R.id.popsearch_tv_cancel);
        clearButton = (TextView) view.findViewById(R.id.popsearch_tv_clear);
        historyLayout = (LinearLayout) view.findViewById(R.id.popsearch_lyo_history);
        historyItems = (WarpLinearLayout) view.findViewById(R.id.popsearch_wlyo_history);
        hotItems = (WarpLinearLayout) view.findViewById(R.id.popsearch_wlyo_hots);

        keyInput.setOnEditorActionListener(this);
        searchButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        this.setContentView(view);

        // Set the hidden field so the popup is laid out in screen coordinates
        try {
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            mLayoutInScreen.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        this.setClippingEnabled(false);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        // The opaque white background covers the screen underneath. As a background drawable on a
        // focusable popup, it also lets Back dismiss the page.
        this.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    /**
     * history may be null. hintRes is the string shown in the empty search box.
     */
    public void show(JSONArray history, String[] hots, int hintRes) {
        // Clearing the box on every show keeps a reopened dialog from showing the last typed key.
        keyInput.setText("");
        keyInput.setHint(hintRes);
        // Old chips are removed first, so calling show again never duplicates entries.
        historyItems.removeAllViews();
        int count = history == null ? 0 : history.length();
        // The newest keyword comes first.
        for (int i = count - 1; i >= 0; i--) {
            // Null and empty entries are skipped, e.g. ["a", "", "b"] shows "b" and then "a".
            String key = AppUtils.optStringAt(history, i);
            if (key != null && key.length() > 0) {
                historyItems.addView(createItem(key));
            }
        }
        // The whole history section hides when no chip was added, even when history held only
        // empty strings.
        historyLayout.setVisibility(historyItems.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        hotItems.removeAllViews();
        if (hots != null) {
            for (String key : hots) {
                hotItems.addView(createItem(key));
            }
        }
        // Shown at the top with zero offsets. The padding added in the constructor keeps the
        // content clear of the header.
        this.showAtLocation(view, Gravity.TOP, 0, 0);
    }

    public TextView createItem(String key) {
        // historyItems is passed only to get layout params (attachToRoot is false), so the caller
        // can add the chip to either row.
        TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.it_search_key, historyItems, false);
        item.setText(key);
        // Chips share this dialog as their click listener and reach onClick's default branch, as
        // long as their id is none of the three button ids.
        item.setOnClickListener(this);
        return item;
    }

    public void search(String key) {
        // A null key becomes empty and surrounding spaces are dropped, e.g. "  tea " becomes
        // "tea".
        key = key == null ? "" : key.trim();
        // An empty box goes on too: the listener's search answers it.
        if (listener != null) {
            listener.onSearch(key);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles both the soft keyboard's search action and a hardware Enter. Only key-down
        // counts, so one Enter press searches once and not on both down and up.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
            search(keyInput.getText().toString());
            // Returning true marks the action as handled, so the keyboard does not also run its
            // own default for it.
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popsearch_tv_search:
                search(keyInput.getText().toString());
                break;
            case R.id.popsearch_tv_cancel:
                dismiss();
                break;
            case R.id.popsearch_tv_clear:
                // The row is emptied here at once. Keeping the cleared history is left to the
                // listener's onClear.
                historyItems.removeAllViews();
                historyLayout.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onClear();
                }
                break;
            default:
                // A history or hot keyword.
                search(((TextView) v).getText().toString());
                break;
        }
    }
}
