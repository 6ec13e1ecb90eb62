/*
 * Models one sellable goods entry built from a product summary plus a per-item JSON object, and
 * derives its sale status, scaled prices and list row height. The full constructor copies shared
 * product data from the summary, then reads pricing, sale limits, time window and unit from the
 * JSON. bindSkus and bindDiscounts attach related entries matched on groupId, computeStatus sets
 * status and may switch priceMode, and getItemHeight reads both status and the bound lists.
 */
package app.data;

import java.util.LinkedList;

import app.net.http.AppUtils;
import org.json.JSONObject;

public class Goods extends NamedModel {
    public int status = 3; // 状态 0:正常 1:下架或售完 2:低于最小起订 3:暂停购买 4:即将上线 5:已过上架时间 8:今日无货 9:时间无效
    public int position;
    public int flag;

    public int groupId;
    public String baseName;
    public String subname;
    public String origin;
    public double unitPrice = 1d;
    public int price = 10000;
    public double saleMax = 0;
    public double saleMin = 1;
    public double saleStep = 1;
    public int label = 0;
    public int goodsLabel = 0;
    public int startHour = 0;
    public int startMinute = 0;
    public int endHour = 0;
    public int endMinute = 0;
    /**
     * 66 selects the prep price and 88 the original price in the price getters; any other value
     * uses the plain price.
     */
    public int priceMode = 0;
    public int rankA = 0;
    public int rankB = 0;
    /**
     * Multiplier in getDisplayPrice, getOriginPrice, getPrepPrice and getRepurPrice, whose int
     * cast truncates toward zero; computeStatus also compares stock against it.
     */
    public double rate = 0d;
    public int countGrade = 0;
    public int saleCount = 0;

    public int coupon = 0;
    public int landRate = 100;

    public int prepPrice = 0;
    public int goodsType = 0;
    public int originalPrice = 0;
    public int repurPrice = 0;
    public int repurLimit = 0;
    public int prepExpressType = 0;
    public int categoryType = 0;
    public int supplierId = 0;

    public String[] images = new String[0];
    public String thumbnail = "";
    /**
     * When true and status is 0, getItemHeight adds room for bound SKUs and discounts.
     */
    public boolean expanded = true;

    public LinkedList<Service> discounts = null;
    public LinkedList<Sku> skus = null;

    public double stock;
    public int unitIndex = 0;
    public String unitName;

    public Goods(GoodsSummary summary) {
        super(summary.id, summary.name);

        subname = summary.subname;
        baseName = summary.name;
        images = summary.images;
        thumbnail = summary.thumbnail;
    }

    public Goods(NamedItem[] units, GoodsSummary spu, JSONObject item, int pos, int pMode, int rA, int rB) {
        super(spu.id,AppUtils.optString(item,"name"));

        priceMode = pMode;
        rankA = rA;
        rankB = rB;

        subname = spu.subname;
        baseName = spu.name;
        categoryType = spu.type;
        images = spu.images;
        thumbnail = spu.thumbnail;
        // An empty item name falls back to the product name.
        if (name == null || name.length() < 1){
            name = baseName;
        }
        parseUnit(item, units);

        position = pos;
        flag = AppUtils.optInt(item,"flag");

        // Uses rcggid when positive, otherwise the item id; bindSkus and bindDiscounts match
        // against this value.
        groupId = AppUtils.optInt(item,"rcggid");
        if (groupId < 1){
            groupId = AppUtils.optInt(item,"id");
        }
        origin = AppUtils.optString(item,"origin");
        price = AppUtils.optInt(item,"price");
        originalPrice = AppUtils.optInt(item,"price_o");
        countGrade = AppUtils.optInt(item,"count_grade");
        saleCount = AppUtils.optInt(item,"buyed");
        saleMax = AppUtils.optDouble(item,"salemax");
        saleMin = AppUtils.optDouble(item,"salemin");
        saleStep = AppUtils.optDouble(item,"salestep");
        goodsType = AppUtils.optInt(item,"type");
        stock = AppUtils.optDouble(item,"count");
        supplierId = AppUtils.optInt(item,"supplier_id");

        unitPrice = AppUtils.optDouble(item,"apiece");
        startHour = AppUtils.optInt(item,"start_hour");
        startMinute = AppUtils.optInt(item,"start_minute");
        endHour = AppUtils.optInt(item,"end_hour");
        endMinute = AppUtils.optInt(item,"end_minute");
        label = AppUtils.optInt(item,"label");
        goodsLabel = AppUtils.optInt(item,"goods_label");
        coupon = AppUtils.optInt(item,"coupon");
        landRate = AppUtils.optInt(item,"land_rate");

        repurPrice = AppUtils.optInt(item,"price_repur");
        repurLimit = AppUtils.optInt(item,"repur_limited");
        prepPrice = AppUtils.optInt(item,"price_prep");
        prepExpressType = AppUtils.optInt(item,"prep_express_type");
        // A negative prep_express_type falls back to express_type.
        if (prepExpressType < 0){
            prepExpressType = AppUtils.optInt(item,"express_type");
        }
    }

    /**
     * Times become minutes since midnight and a zero start or end means no bound. Checks run in
     * order and later ones override: stock, then the pause flag or prep rules, then the time
     * window. With prepPrice set, a positive preparePrice switches priceMode to 66; otherwise
     * priceMode resets to 0 and a positive prepExpressType gives 8. Example: start 10:00, no end,
     * now 9:30, stock 5 gives 4.
     */
    public int computeStatus(int preparePrice, int currentHour, int currentMinute){
        if (currentHour < 0 || currentMinute < 0){
            status = 9;
            return 9;
        }
        int now = currentHour * 60 + currentMinute;
        int end = endHour * 60 + endMinute;
        int start = startHour * 60 + startMinute;
        int status = 0;
        // start < now is strict, so at the exact start minute the goods are outside the window and
        // get 4.
        boolean inWindow = ((end == 0 || end > now) && (start == 0 || start < now));
        if (stock <= 0) {
            status = 1;
        }
        else if (stock < rate) {
            status = 2;
        }
        if (flag > 0){
            status = 3;
        }
        else {
            if (prepPrice > 0) {
                if (preparePrice > 0){
                    priceMode = 66;
                }
                else {
                    priceMode = 0;
                    if (prepExpressType > 0){
                        status = 8;
                    }
                }
            }
        }
        if (!inWindow) {
            if (now <= start)
                status = 4;
            else
                status = 5;
        }
        this.status = status;
        return status;
    }
    /**
     * Replaces earlier SKUs with those whose groupId matches; a non-empty input with no matches
     * leaves an empty list, not null.
     */
    public void bindSkus(Sku[] items){
        int i;

        this.skus = null;
        if (items == null || 1 > items.length) {
            return;
        }
        for (i = 0; i < items.length; i ++) {
            if (this.skus == null) {
                this.skus = new LinkedList<>();
            }
            if (items[i].groupId == this.groupId){
                this.skus.add(items[i]);
            }
        }
    }

    public int skuCount(){
        if (this.skus != null) {
            return this.skus.size();
        }
        return 0;
    }
    /**
     * Rows are 98 high; with status 0 and expanded, each non-empty list adds 28 plus 70 per entry.
     * Example: 2 SKUs, no discounts: 98 + 28 + 140 = 266.
     */
    public int getItemHeight(){
        int h = 0;
        if (this.status == 0 && this.expanded){
            int skuHeight = 0;
            if (this.skuCount() > 0) {
                skuHeight = 28 + this.skus.size() * 70;
            }
            int discountHeight = 0;
            if (this.discountCount() > 0) {
                discountHeight = 28 + this.discounts.size() * 70;
            }
            h += skuHeight + discountHeight;
        }
        return 98 + h;
    }

    /**
     * Example: priceMode 66, prepPrice 500, rate 0.9 gives 450; with prepPrice 0 it falls back to
     * price times rate.
     */
    public int getDisplayPrice() {
        if (this.priceMode == 66 && prepPrice > 0){
            return (int)((double)this.prepPrice * this.rate);
        }
        else if (this.priceMode == 88 && originalPrice > 0){
            return (int)((double)this.originalPrice * this.rate);
        }
        return (int)((double)this.price * this.rate);
    }

    public int getOriginPrice() {
        if (this.priceMode == 88 && originalPrice > 0){
            return (int)((double)this.originalPrice * this.rate);
        }
        return (int)((double)this.price * this.rate);
    }

    public int getPrepPrice() {
        if (this.priceMode == 66 && prepPrice > 0){
            return (int)((double)this.prepPrice * this.rate);
        }
        return (int)((double)this.price * this.rate);
    }


    /**
     * Needs both repurPrice and repurLimit positive and count strictly above the limit; with limit
     * 3, count 4 is the first to qualify.
     */
    public int getRepurPrice(int count) {
        if (repurPrice > 0 && repurLimit > 0 && count > repurLimit){
            return (int)((double)this.repurPrice * this.rate);
        }
        return (int)((double)this.price * this.rate);
    }

    /**
     * Formats the raw price, without the rate applied by the getters.
     */
    public String getPriceText(){
        return AppUtils.formatFractionPart(this.price);
    }


    /**
     * Discounts are matched where a Service's quantity equals groupId; the list rules match
     * bindSkus.
     */
    public void bindDiscounts(Service[] items){
        int i;

        this.discounts = null;
        if (items == null || 1 > items.length) {
            return;
        }
        for (i = 0; i < items.length; i ++) {
            if (this.discounts == null) {
                this.discounts = new LinkedList<>();
            }
            if (this.groupId == items[i].quantity){
                this.discounts.add(items[i]);
            }
        }
    }

    public int discountCount(){
        if (this.discounts != null) {
            return this.discounts.size();
        }
        return 0;
    }
    /**
     * A negative unit index becomes 0 with the name "E"; otherwise the name comes from units at
     * that index, or is empty when the table or entry is null, so a non-negative index must lie
     * inside a non-null table.
     */
    public void parseUnit(JSONObject item, NamedItem[] units){

        this.unitIndex = AppUtils.optInt(item,"unit");
        if(this.unitIndex < 0){
            this.unitIndex = 0;
            this.unitName = "E";
        }
        else {
            this.unitName = ((units == null || units[this.unitIndex] == null) ? "" : units[this.unitIndex].name);
        }

        if(this.unitIndex < 0){
            this.unitIndex = 0;
            this.unitName = "E";
        }
        else {
            this.unitName = ((units == null || units[this.unitIndex] == null) ? "" : units[this.unitIndex].name);
        }
    }
}
