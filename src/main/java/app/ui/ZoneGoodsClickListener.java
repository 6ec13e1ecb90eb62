/*
 * Handles the two row actions of the zone goods list. A cover click opens the goods page. The buy
 * action adds the item to the cart or opens its goods page, and sends users without a wechatUser
 * to login first.
 */
package app.ui;

import android.content.Intent;

import app.data.Goods;
import app.ui.adapter.ItemActionAdapter;

import java.util.LinkedList;

import net.renvodor.masses.LoginActivity;
import net.renvodor.masses.ZonesActivity;

import app.util.DebugLog;

public class ZoneGoodsClickListener implements ItemActionAdapter.ItemActionListener {
    public final ZonesActivity activity;

    public ZoneGoodsClickListener(ZonesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
        DebugLog.logInfo("onCoverClick=", position, "GoodsZoneAdapter");
        LinkedList<Goods> items = activity.adapter.items;
        activity.openGoods(items == null ? null : items.get(position));
    }

    @Override
    public void onItemRemove(int position) {
        DebugLog.logInfo("onBuyClick=", position, "GoodsZoneAdapter");
        LinkedList<Goods> items = activity.adapter.items;
        Goods item = items == null ? null : items.get(position);
        // Without a wechatUser the user is sent to login; request code 1031 identifies that result.
        if (activity.app.wechatUser == null) {
            Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
            activity.startActivityForResult(intent, 1031);
        } else {
            DebugLog.logDebug(DebugLog.newBuilder("goGoodsAdd count_grade="), item.countGrade, "GoodsZoneAdapter");
            // A countGrade of 0 or 1 adds saleStep units straight to the cart and toasts the
            // result; higher grades go through the goods page, e.g. grade 2 opens it instead.
            if (item.countGrade <= 1) {
                activity.app.addToCart(item, item.saleStep, new ShopcartResultCallback(activity));
            } else {
                activity.openGoods(item);
            }
        }
    }
}
