package app.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.data.BaseModel;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppUtils: money and date texts, the goods-id list a home load asks for, the file cache. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void pricesInFenShowYuanWithoutZeroCents() {
        assertEquals("12", AppUtils.formatPrice(1200));
        assertEquals("12.5", AppUtils.formatPrice(1250));
        assertEquals("0.05", AppUtils.formatPrice(5));
        assertEquals("1.99", AppUtils.formatPrice(199));
        assertEquals("1000.01", AppUtils.formatPrice(100001));
        assertEquals("1.2", AppUtils.formatDecimal(1249 / 1000d, 1));
        assertEquals(".5", AppUtils.formatFractionPart(1250));
        assertEquals(".05", AppUtils.formatFractionPart(1205));
        assertEquals("", AppUtils.formatFractionPart(1200));
    }

    @Test
    public void dateTemplateFillsEachFieldUnpadded() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 8, 7, 9);
        assertEquals("2024-3-5 8:7:9", AppUtils.formatDateTemplate("{{y}}-{{M}}-{{d}} {{h}}:{{m}}:{{s}}",
                (int) (c.getTimeInMillis() / 1000)));
    }

    @Test
    public void goodsIdsSkipNonPositiveAndKnownOnesOrGiftsWhenThereAreGifts() throws Exception {
        JSONArray rows = new JSONArray("[{\"goods_id\":3},{\"goods_id\":0},{\"goods_id\":4},{\"goods_id\":3}]");
        JSONArray target = new JSONArray("[4]");
        assertEquals("[4,3]", AppUtils.collectGoodsIds(rows, target, null, "goods_id").toString());
        BaseModel[] gifts = {new BaseModel(3)};
        assertEquals("[4]", AppUtils.collectGoodsIds(rows, new JSONArray(), gifts, "goods_id").toString());
    }

    @Test
    public void fileCacheIgnoresTooShortTextAndReadsNoJsonAsNull() {
        Context c = RuntimeEnvironment.getApplication();
        AppUtils.writeObjectToFile(c, "{\"a\":1}", "t.json", false);
        assertFalse(AppUtils.writeObjectToFile(c, "x", "t.json", false));
        assertEquals(1, AppUtils.readJsonFromFile(c, "t.json").optInt("a"));
        AppUtils.writeObjectToFile(c, "not json", "t.json", false);
        assertNull(AppUtils.readJsonFromFile(c, "t.json"));
    }

    @Test
    public void invalidXmlCharsAreDroppedChineseAndEmojiKept() {
        assertEquals("张三 a\n\uD83D\uDE00", AppUtils.stripInvalidXmlChars("张\u0001三 a\n\u0008\uD83D\uDE00\uDE00"));
    }
}
