/*
 * Static helpers for the HTTP layer: caching strings in an object-serialization file and
 * rebuilding a JSONObject from them, lenient JSON getters that turn missing keys or type
 * mismatches into null or -1, id lookups over BaseModel arrays and JSONArrays, price and decimal
 * formatting, date templating, XML character filtering and URL builders. writeObjectToFile and
 * readJsonFromFile pick the directory the same way, the external cache when external storage is
 * mounted and the internal cache otherwise, so a file can only be read back while the same storage
 * state holds. Appended writes let one JSON text be stored in chunks that the reader joins before
 * parsing.
 */
package app.net.http;

import android.content.Context;
import android.icu.math.BigDecimal;
import android.os.Environment;
import android.util.Log;

import app.data.BaseModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Indexed by a difficulty level starting at 0; an index of 3 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static String[] DIFFICULTY_LABELS = new String[] {"容易", "一般", "较难"};
    /**
     * Index 0 is an empty label, so tag value 0 shows no text and tags 1 to 5 map to the remaining
     * entries.
     */
    public final static String[] TAG_LABELS = new String[] {"", "新品", "推荐", "特色", "特价", "爆款"};

    /**
     * Returns true only when writeObject completed; strings shorter than two characters and any
     * IOException give false, and the exception is only printed.
     */
    public static boolean writeObjectToFile(Context context,
                                            String object, String fileName, boolean append) {
        boolean wrote = false;
        if (object.length() < 2) return false;
        File directory = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                context.getExternalCacheDir() : context.getCacheDir();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File file = new File(directory, fileName);
            // Existence is read before the stream is opened, because opening a FileOutputStream
            // creates the file.
            boolean exists = file.exists();
            fos = new FileOutputStream(file, append);
            // A new file keeps the header written here, which readJsonFromFile's single
            // ObjectInputStream consumes once, so no later append may leave another header behind.
            oos = new ObjectOutputStream(fos);
            // drop the 4-byte stream header just written, so the appended objects continue the existing stream
            if (append && exists) fos.getChannel().truncate(fos.getChannel().position() - 4);
            oos.writeObject(object);
            wrote = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (oos != null) oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return wrote;
    }

    /**
     * Returns null when the file is absent, when one character or less was read, or when the
     * joined text is not valid JSON; a read error part-way keeps the strings read so far, which
     * usually fails parsing and yields null.
     */
    public static final JSONObject readJsonFromFile(Context context, String fileName) {
        File directory = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                context.getExternalCacheDir() : context.getCacheDir();
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        String object = "";
        File file = new File(directory, fileName);
        if (!file.exists()) return null;
        try {
            fis = new FileInputStream(file);
            // One ObjectInputStream reads the single header, then the loop reads String objects
            // while the file still has unread bytes, so appended chunks come back joined in write
            // order, e.g. chunks {"a": and 1} give {"a":1}.
            ois = new ObjectInputStream(fis);
            while (fis.available() > 0) object += (String)ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (ois != null) ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        JSONObject json = null;
        // Length 0 means nothing was read, so parsing is skipped and null returned.
        if (object.length() > 1) {
            try {
                json = new JSONObject(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Returns null for a null target as well as for a missing key or non-array value, the latter
     * silently.
     */
    public static final JSONArray optJsonArray(JSONObject target, String name) {
        if (target == null) return null;
        try {
            return target.getJSONArray(name);
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * Returns null for a null array, an out-of-range index or a non-object element, printing the
     * exception stack trace in the last two cases.
     */
    public static final JSONObject optJsonObjectAt(JSONArray target, int index) {
        if (target == null) return null;
        try {
            return target.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final JSONObject optJsonObject(JSONObject target, String name) {
        if (target == null) return null;
        try {
            return target.getJSONObject(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * target must be non-null; an out-of-range index or null element returns null.
     */
    public static final String optStringAt(JSONArray target, int index) {
        try {
            return target.getString(index);
        } catch (JSONException e) {

        }
        return null;
    }

    public static final String optString(JSONObject target, String name) {
        if (target == null) return null;
        try {
            return target.getString(name);
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * -1 stands for a null target and for a missing or non-numeric value alike, so callers cannot
     * tell it from a stored -1; optDouble follows the same rule.
     */
    public static final int optInt(JSONObject target, String name) {
        if (target == null) return -1;
        try {
            return target.getInt(name);
        } catch (JSONException e) {

        }
        return -1;
    }

    public static final double optDouble(JSONObject target, String name) {
        if (target == null) return -1;
        try {
            return target.getDouble(name);
        } catch (JSONException e) {

        }
        return -1;
    }

    /**
     * Appends to target each positive id read from field name of the objects in items, and returns
     * target. With a non-empty goods array an id is added only when no goods entry has it;
     * otherwise only when target does not already hold it. Ids of 0 or less are logged and
     * skipped, and the first entry that is not an object or lacks a numeric field ends the scan.
     * Example: items [{id:3},{id:0},{id:3}], goods null, empty target gives [3].
     */
    public static final JSONArray collectGoodsIds(JSONArray items, JSONArray target, BaseModel[] goods, String name) {
        int id;
        JSONObject entry;
        for (int i = 0; items != null && i < items.length(); i++) {
            try {
                entry = items.getJSONObject(i);
                id = entry.getInt(name);
                if (id <= 0) {
                    Log.e("getGoodsIds", "!!!!!!!!goods_id null");
                } else if (goods != null && goods.length > 0 ? (indexOfGoodsById(goods, id) < 0) : (indexOfInt(target, id) < 0)) {
                    target.put(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return target;
            }
        }
        return target;
    }

    /**
     * Linear scan for the first element with a matching id; null or empty arrays and no match give
     * null, and elements must be non-null. indexOfGoodsById does the same scan returning the
     * position or -1.
     */
    public static final BaseModel findGoodsById(BaseModel[] items, int id) {
        int i = 0;
        while (items != null && items.length > 0 && i < items.length) {
            if (items[i].id == id) return items[i];
            i += 1;
        }
        return null;
    }

    public static final int indexOfGoodsById(BaseModel[] items, int id) {
        int i = 0;
        while (items != null && items.length > 0 && i < items.length) {
            if (items[i].id == id) return i;
            i += 1;
        }
        return -1;
    }

    /**
     * Returns the first index whose element reads as an int equal to value; an element that cannot
     * be read as an int ends the scan with -1.
     */
    public static final int indexOfInt(JSONArray items, int value) {
        try {
            for (int i = 0; items != null && i < items.length(); i++) {
                if (items.getInt(i) == value) return i;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Each element is read through optStringAt and compared with equals, so a null id never
     * matches.
     */
    public static final int indexOfString(JSONArray items, String id) {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (optStringAt(items, i).equals(id)) return i;
        }
        return -1;
    }

    /**
     * Whole numbers print without a decimal point; other values are rounded half up to decimals
     * places and the text of the rounded double is trimmed to that many fraction digits. Example:
     * 3.0 gives 3, 2.456 with 2 gives 2.46, and 2.5 with 2 gives 2.5 since trailing zeros are not
     * added.
     */
    public static final String formatDecimal(double value, int decimals) {
        double rounded;
        // The int cast truncates toward zero, so only exact whole values take the early return.
        int whole = (int)value;
        if (value == (double)whole) return String.valueOf(whole);
        BigDecimal bigDecimal = new BigDecimal(value);
        rounded = bigDecimal.setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
        String text = String.valueOf(rounded);
        // Fraction digits are cut rather than rounded again, because rounding already happened in
        // setScale.
        String[] parts = text.split("\\.");
        String digits = parts[1];
        if (digits == null) return String.valueOf(rounded);
        return parts[0] + "." + (digits.length() > decimals ? digits.substring(0, decimals) : digits);
    }

    /**
     * Returns only the fraction of a cent amount as a point plus up to two digits, or an empty
     * string for a whole amount. Example: 1250 becomes 12.5 and gives .5, 1205 gives .05, 1200
     * gives nothing.
     */
    public static final String formatFractionPart(int cents) {
        double value = cents / 100.;
        BigDecimal bigDecimal = new BigDecimal(value);
        value = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // The whole-amount test works back in cents: for 1200, 12 times 100 equals 1200.
        if (((int)value) * 100 == cents) return "";
        String text = String.valueOf(value);
        String[] parts = text.split("\\.");
        String digits = parts[1];
        if (digits == null) return "";
        return "." + (digits.length() > 2 ? digits.substring(0, 2) : digits);
    }

    /**
     * Example: 1999 cents gives 19.99, 2000 gives 20, 2050 gives 20.5.
     */
    public static final String formatPrice(int cents) {
        return formatDecimal(cents/100.0, 2);
    }

    /**
     * Values 0 to 9 get a leading zero, e.g. 7 gives 07, while larger values are returned
     * unchanged; padTwoDigits below gives the same result.
     */
    public static final String zeroPadTwoDigits(int value) {
        return value > 9 ? String.valueOf(value) : ("0" + value);
    }

    public static final String padTwoDigits(int value) {
        return value > 9 ? String.valueOf(value) : ("0" + value);
    }

    /**
     * Fills the {{y}}, {{M}}, {{d}}, {{h}}, {{m}} and {{s}} placeholders with unpadded fields from
     * the deprecated Date getters, which use the default time zone; the month is shifted to
     * 1-based and the hour is 0 to 23.
     */
    public static final String formatDateTemplate(String template, int seconds) {
        // The 1000L literal forces long arithmetic; an int product would overflow once seconds
        // pass about 24.8 days.
        Date date = new Date(1000L * seconds);
        return template.replace("{{y}}", String.valueOf(date.getYear() + 1900))
                .replace("{{M}}", String.valueOf(date.getMonth() + 1))
                .replace("{{d}}", String.valueOf(date.getDate()))
                .replace("{{h}}", String.valueOf(date.getHours()))
                .replace("{{m}}", String.valueOf(date.getMinutes()))
                .replace("{{s}}", String.valueOf(date.getSeconds()));
    }

    /**
     * Copies the input code point by code point, keeping only those in the listed ranges, so
     * unpaired surrogates, 0xFFFE, 0xFFFF and control characters not listed are dropped.
     */
    public static String stripInvalidXmlChars(String in) {
        StringBuilder out = new StringBuilder(in.length());
        int cp;
        // Stepping by the width of the code point just read keeps surrogate pairs whole, advancing
        // two chars for them.
        for (int i = 0; i < in.length(); i += Character.charCount(cp)) {
            cp = in.codePointAt(i);
            if ((cp == 0x0 || cp == 0x9 || cp == 0xA || cp == 0xD
                    || (cp >= 0x20 && cp <= 0xD7FF)
                    || (cp >= 0xE000 && cp <= 0xFFFD)
                    || (cp >= 0x10000 && cp <= 0x10FFFF))) {
                out.appendCodePoint(cp);
            }
        }
        return out.toString();
    }

    /**
     * Same conversion as Math.toRadians.
     */
    public static double toRadians(double degrees) {
        return Math.PI * degrees / 180.0;
    }

    /**
     * Carries an int result code plus an optional array and object payload.
     */
    public interface ResultCallback {
        void onResult(int result, JSONArray array, JSONObject object);
    }

    /**
     * Each URL helper appends path unchanged to a fixed base, so path needs its own leading slash,
     * except for goodsCategoryImageUrl whose base already ends in one.
     */
    public static final String miniappUrl(String path) {
        return "https://shop.example/miniapp" + path;
    }

    public static final String siteUrl(String path) { return "https://shop.example" + path; }

    public static final String goodsCategoryImageUrl(String path) {
        return "https://cdn.shop.example/images/goods/category/" + path;
    }

    public static final String cdnUrl(String path) { return "https://cdn.shop.example" + path; }

    public static final String tradeUrl(String path) { return "https://trade.shop.example" + path; }

    public static final String regionUrl(String path) { return "https://region.shop.example" + path; }
}
