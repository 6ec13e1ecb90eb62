/*
 * Turns the server's cart reply into goods, gift and service lists and hands them with rawArray to
 * ShopcartFragment.fillAllGoodsInfo. An empty reply calls loadGradeIds again with httpCode raised
 * by one until it reaches 64, and then an error toast shows. Each entry is matched by goods_id to
 * a cached GoodsSummary, and entries with no match are logged and skipped. Gifts are built after
 * fetchGoodsData has loaded them.
 */
package app.ui;

import android.widget.Toast;

import app.data.ApiResponse;
import app.data.Goods;
import app.data.GoodsSummary;
import app.data.Service;
import app.data.Sku;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.util.DebugLog;

import java.util.LinkedList;

import net.renvodor.masses.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopcartDataCallback implements HttpUtils.ResultCallback {
    public final ShopcartFragment shopcart;
    public final JSONArray rawArray;

    public ShopcartDataCallback(ShopcartFragment shopcart, JSONArray rawArray) {
        this.shopcart = shopcart;
        this.rawArray = rawArray;
    }

    @Override
    public void onResult(ApiResponse result) {
        if (result.body == null || result.body.isEmpty()) {
            if (result.httpCode < 64) {
                shopcart.showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                ShopcartFragment.loadGradeIds(shopcart, rawArray, ++result.httpCode);
            }
            else {
                shopcart.showToast(R.string.server_data_error, Toast.LENGTH_LONG);
            }
            return;
        }

        JSONArray cartArray = AppUtils.optJsonArray(result.json, "datas");
        JSONArray giftArray = AppUtils.optJsonArray(result.json, "gift_datas");
        JSONArray srvcArray = AppUtils.optJsonArray(result.json, "processe_datas");
        // With no cart entries, the error toast shows and the cart view is hidden. Gifts and
        // services are not handled.
        if (cartArray == null || cartArray.length() < 1) {
            shopcart.showToast(R.string.server_data_error, Toast.LENGTH_LONG);
            shopcart.setCartVisible(false);
            return;
        }

        // The array is sized for every entry, but only the first validCnt slots are filled. For
        // example, 5 entries with one missing summary give 4 goods and a null in the last slot.
        Goods[] cartList = new Goods[cartArray.length()];

        int validCnt = 0;
        for (int i = 0; i < cartArray.length(); i++) {
            JSONObject orderObj = AppUtils.optJsonObjectAt(cartArray, i);
            int gradeId = AppUtils.optInt(orderObj, "goods_id");
            GoodsSummary gradeInfo = shopcart.app.findGoodsSummary(gradeId);
            if (gradeInfo == null) {
                DebugLog.logValue("!!!!!!!!grade cdn error, goods_id=", gradeId, "FragmentShopcart");

                continue;
            }

            Goods goods = new Goods(shopcart.app.goodsUnits, gradeInfo, orderObj, gradeId, 0, 0, 0);
            Goods lastGoods = null;

            LinkedList<Goods> cartGoodsList = shopcart.app.cartItems;
            int groupId = goods.groupId;

            // Only the first cart item with the same groupId counts. A null cartItems finds no
            // match.
            for (int j = 0; cartGoodsList != null && j < cartGoodsList.size();
                 ++j) {
                Goods tmpGoods = cartGoodsList.get(j);
                if (tmpGoods.groupId == groupId) {
                    lastGoods = tmpGoods;
                    break;
                }
            }

            // A match marks the goods as a repurchase and copies that cart item's originalPrice
            // onto them.
            if (lastGoods != null) {
                goods.repurLimit = 88; // 复购标记
                goods.originalPrice = lastGoods.originalPrice;
            }

            cartList[validCnt] = goods;
            ++validCnt;
        }

        // Services are built once before the gift branch, so both paths pass the same srvcList.
        Service[] srvcList = shopcart.app.buildProcesseGoods(srvcArray, true);
        if (giftArray == null || giftArray.length() <= 0) {
            ShopcartFragment.fillAllGoodsInfo(shopcart, rawArray, cartList, null, srvcList);
            return;
        }

        // A returned count below 1 builds the gifts at once below. With a larger count,
        // fillAllGoodsInfo runs from the callback, whose result and ret are ignored.
        int gradeCnt = shopcart.app.fetchGoodsData(1, giftArray, null, 0, new AppUtils.ResultCallback() {
            @Override
            public void onResult(int result, JSONArray datas, JSONObject ret) {
                Sku[] giftList = shopcart.app.buildGifts(giftArray);
                ShopcartFragment.fillAllGoodsInfo(shopcart, rawArray, cartList, giftList, srvcList);
            }
        }, "gift_id", shopcart.getActivity());
        if (gradeCnt < 1) {
            Sku[] giftList = shopcart.app.buildGifts(giftArray);
            ShopcartFragment.fillAllGoodsInfo(shopcart, rawArray, cartList, giftList, srvcList);
        }
    }
}
