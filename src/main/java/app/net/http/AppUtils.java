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
    public final static String[] DIFFICULTY_LABELS = new String[] {"容易", "一般", "较难"};
    public final static String[] TAG_LABELS = new String[] {"", "新品", "推荐", "特色", "特价", "爆款"};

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
            boolean exists = file.exists();
            fos = new FileOutputStream(file, append);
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
        JSONObject j = null;
        if (object.length() > 1) {
            try {
                j = new JSONObject(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return j;
    }

    public static final JSONArray optJsonArray(JSONObject target, String name) {
        if (target == null) return null;
        try {
            return target.getJSONArray(name);
        } catch (JSONException e) {

        }
        return null;
    }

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

    public static final int optInt(JSONObject target, String name) {
        if (target == null) return -1;
        try {
            return target.getInt(name);
        } catch (JSONException e) {

        }
        return -1;
    }

    public static final double optDouble(JSONObject o, String name) {
        if (o == null) return -1;
        try {
            return o.getDouble(name);
        } catch (JSONException e) {

        }
        return -1;
    }

    public static final JSONArray collectGoodsIds(JSONArray item, JSONArray target, BaseModel[] goods, String name) {
        int j;
        JSONObject o;
        for (int i = 0; item != null && i < item.length(); i++) {
            try {
                o = item.getJSONObject(i);
                j = o.getInt(name);
                if (j <= 0) {
                    Log.e("getGoodsIds", "!!!!!!!!goods_id null");
                } else if (goods != null && goods.length > 0 ? (indexOfGoodsById(goods, j) < 0) : (indexOfInt(target, j) < 0)) {
                    target.put(j);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return target;
            }
        }
        return target;
    }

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

    public static final int indexOfInt(JSONArray items, int i) {
        try {
            for (int j = 0; items != null && j < items.length(); j++) {
                if (items.getInt(j) == i) return j;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static final int indexOfString(JSONArray item, String id) {
        for (int i = 0; item != null && i < item.length(); i++) {
            if (optStringAt(item, i).equals(id)) return i;
        }
        return -1;
    }

    public static final String formatDecimal(double a, int decimals) {
        double b;
        int i = (int)a;
        if (a == (double)i) return String.valueOf(i);
        BigDecimal bigDecimal = new BigDecimal(a);
        b = bigDecimal.setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
        String fraction = String.valueOf(b);
        String[] ss = fraction.split("\\.");
        String fp = ss[1];
        if (fp == null) return String.valueOf(b);
        return ss[0] + "." + (fp.length() > decimals ? fp.substring(0, decimals) : fp);
    }

    public static final String formatFractionPart(int b) {
        double a = b / 100.;
        BigDecimal bigDecimal = new BigDecimal(a);
        a = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        if (((int)a) * 100 == b) return "";
        String fraction = String.valueOf(a);
        String[] ss = fraction.split("\\.");
        String f2 = ss[1];
        if (f2 == null) return "";
        return "." + (f2.length() > 2 ? f2.substring(0, 2) : f2);
    }

    public static final String formatPrice(int f) {
        return formatDecimal(f/100.0, 2);
    }

    public static final String zeroPadTwoDigits(int a) {
        return a > 9 ? String.valueOf(a) : ("0" + a);
    }

    public static final String padTwoDigits(int a) {
        return a > 9 ? String.valueOf(a) : ("0" + a);
    }

    public static final String formatDateTemplate(String s, int date) {
        Date d = new Date(1000L * date);
        return s.replace("{{y}}", String.valueOf(d.getYear() + 1900))
                .replace("{{M}}", String.valueOf(d.getMonth() + 1))
                .replace("{{d}}", String.valueOf(d.getDate()))
                .replace("{{h}}", String.valueOf(d.getHours()))
                .replace("{{m}}", String.valueOf(d.getMinutes()))
                .replace("{{s}}", String.valueOf(d.getSeconds()));
    }

    public static String stripInvalidXmlChars(String in) {
        StringBuilder out = new StringBuilder(in.length());
        int cp;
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

    public static double toRadians(double x) {
        return Math.PI * x / 180.0;
    }

    public interface ResultCallback {
        void onResult(int i, JSONArray A, JSONObject O);
    }

    public static final String miniappUrl(String a) {
        return "https://shop.example/miniapp" + a;
    }

    public static final String siteUrl(String a) { return "https://shop.example" + a; }

    public static final String goodsCategoryImageUrl(String a) {
        return "https://cdn.shop.example/images/goods/category/" + a;
    }

    public static final String cdnUrl(String a) { return "https://cdn.shop.example" + a; }

    public static final String tradeUrl(String a) { return "https://trade.shop.example" + a; }

    public static final String regionUrl(String a) { return "https://region.shop.example" + a; }
}
