/*
 * Tests the customer-service chat screen. open builds ChatActivity with an optional Goods under
 * "goods_data" and waits for the first messages. New messages appear only when initData is called
 * on the current activity, and poll does that five times. Messages are seeded with
 * server.addStaffMessage or by posting /service_add directly. The tests check order, sending text,
 * the goods card, photos from camera and gallery, the dial intent and opening a photo or a card.
 * Gallery is a content provider registered under the "media" authority, so a picked content uri
 * leads to a real file.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import app.data.ChatMessage;
import app.data.Goods;

import net.renvodor.masses.widget.ChatTextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Customer-service chat, opened from the home screen (no goods) or a goods page (its goods). */
public class ChatActivityTest extends ShopTestBase {
    ChatActivity open(Goods goods) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("goods_data", goods);
        Intent intent = new Intent(app(), ChatActivity.class).putExtras(bundle);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Even with no stored messages the welcome line fills the list, so this wait also ends
        // when the server has nothing.
        waitFor(() -> !a.messages.isEmpty());
        return a;
    }

    /** The app's timer ticks the shown screen (app.currentActivity) once a second; every fifth tick reads the newest messages. */
    void poll(ChatActivity a, int count) {
        int before = a.messages.size();
        // poll reaches the chat through app().currentActivity, so the chat must be the activity
        // the app holds as current.
        assertEquals(a, app().currentActivity);
        // Five calls reach the fifth tick and so exactly one read of the newest messages. The wait
        // then expects exactly count more.
        for (int i = 0; i < 5; i++) {
            app().currentActivity.initData();
        }
        waitFor(() -> a.messages.size() == before + count);
    }

    static ChatMessage last(ChatActivity a) {
        return a.messages.get(a.messages.size() - 1);
    }

    @Test
    public void conversationShowsAndRefreshesOnTheTimer() {
        int uid = signIn("t1").id;
        server.addStaffMessage(uid, app().region.id, "您的订单已发货");
        server.addStaffMessage(uid, app().region.id, "请注意查收");
        ChatActivity a = open(null); // the server answers newest first; the oldest shows on top
        assertEquals("您的订单已发货", a.messages.get(0).content);
        assertEquals("请注意查收", a.messages.get(1).content);
        // The welcome line follows the stored messages.
        assertEquals("您好，欢迎咨询，请问有什么可以帮您？", a.messages.get(2).content);
        server.addStaffMessage(uid, app().region.id, "预计下午送达");
        poll(a, 1);
        assertEquals("预计下午送达", last(a).content);
        // Staff messages read back with fromUid 1, the same sender the /service_add posts below
        // use.
        assertEquals(1, last(a).fromUid);
    }

    @Test
    public void guestIsSentToLogin() {
        // A guest is sent to LoginActivity as soon as the screen is set up.
        app().user = null;
        Intent intent = new Intent(app(), ChatActivity.class);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheServerDownOnlyTheWelcomeShowsAndASendFails() {
        signIn("t2b");
        withServerFailing(() -> {
            // Clearing the toasts here lets showedToast below see only this block's toasts.
            ShadowToast.reset();
            ChatActivity a = open(null); // three tries, then the welcome alone
            assertEquals(app().getString(R.string.chat_robot_welcome), a.messages.get(0).content);
            a.inputField.setText("在吗");
            a.sendButton.performClick();
            waitFor(() -> app().getString(R.string.chat_msg_error).equals(ShadowToast.getTextOfLatestToast()));
            // Besides chat_msg_error, the block showed server_try_again and server_data_error, and
            // the typed text stays in the field.
            assertTrue(ShadowToast.showedToast(app().getString(R.string.server_try_again)));
            assertTrue(ShadowToast.showedToast(app().getString(R.string.server_data_error)));
            assertEquals("在吗", a.inputField.getText().toString());
        });
    }

    @Test
    public void aBubbleDrawsItsCurrentTextAtItsCurrentWidth() {
        signIn("t2c");
        ChatActivity a = open(null);
        ChatTextView bubble = bubble(a.messageList);
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        // Drawing at width 300 before and after setChatText checks that the bubble lays out the
        // new text, not the text it drew first.
        bubble.layout(0, 0, 300, 100);
        bubble.draw(canvas);
        bubble.setChatText("有鸡蛋吗");
        bubble.draw(canvas);
        assertEquals("有鸡蛋吗", bubble.textLayout.getText().toString());
        bubble.layout(0, 0, 500, 100); // turned to landscape
        bubble.draw(canvas);
        // After the width change, the text layout is rebuilt to the width of the new text bounds.
        assertEquals((int) bubble.textBounds.width(), bubble.textLayout.getWidth());
    }

    /**
     * Depth-first search for the first ChatTextView at or under v. Returns null when there is
     * none.
     */
    static ChatTextView bubble(View v) {
        if (v instanceof ChatTextView) {
            return (ChatTextView) v;
        }
        // The instanceof test ends the loop at once for a view that is not a group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ChatTextView found = bubble(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void sendATextMessage() {
        int uid = signIn("t2").id;
        ChatActivity a = open(null);
        // An empty input only toasts a prompt.
        a.sendButton.performClick();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        a.inputField.setText("有鸡蛋吗");
        a.sendButton.performClick();
        // A sent message clears the input, but it shows in the list only after the next poll.
        waitFor(() -> a.inputField.getText().length() == 0);
        poll(a, 1);
        assertEquals("有鸡蛋吗", last(a).content);
        assertEquals(uid, last(a).fromUid);
    }

    @Test
    public void sendTheGoodsCard() {
        signIn("t3");
        Goods goods = goods(101, 1001);
        ChatActivity a = open(goods);
        // 0 is View.VISIBLE: a chat opened with goods shows the goods card.
        assertEquals(0, a.goodsLayout.getVisibility());
        a.goodsLayout.performClick();
        // Tapping the card sends it and clears goodsData.
        waitFor(() -> a.goodsData == null);
        poll(a, 1);
        // The card comes back as type 2, carrying the goods name and the grade's rcggid.
        assertEquals(2, last(a).type);
        assertEquals(goods.name, last(a).goodsName);
        assertEquals(1001, last(a).recommendGoodsId);
    }

    @Test
    public void goodsCardHidesAfterNineTicks() {
        signIn("t3b");
        ChatActivity a = open(goods(101, 1001));
        // Nine ticks without a send hide the card and drop goodsData.
        for (int i = 0; i < 9; i++) {
            app().currentActivity.initData();
        }
        assertEquals(View.GONE, a.goodsLayout.getVisibility());
        assertNull(a.goodsData);
    }

    /** The goods as the goods page holds it: its summary and grade from the server, built as the app builds it. */
    Goods goods(int goodsId, int rcggid) {
        final JSONObject[] grade = {null};
        final boolean[] loaded = {false};
        // Summary and grade are requested together. The wait accepts either the fetch callback or
        // a summary the app already holds.
        app().fetchGoodsData(1, null, new JSONArray().put(goodsId), 0, (i, d, o) -> loaded[0] = true, "goods_id", null);
        app().fetchGoodsGrade(null, rcggid, 0, (i, d, o) -> grade[0] = o);
        waitFor(() -> (loaded[0] || app().findGoodsSummary(goodsId) != null) && grade[0] != null);
        return new Goods(app().goodsUnits, app().findGoodsSummary(goodsId), grade[0], goodsId, 0, 0, 0);
    }

    @Test
    public void sendAPhotoFromTheCamera() {
        signIn("t4");
        ChatActivity a = open(null);
        a.photoButton.performClick();
        assertTrue(a.photoPopup.isShowing());
        a.photoPopup.cancelButton.performClick();
        assertFalse(a.photoPopup.isShowing());
        a.photoButton.performClick();
        a.photoPopup.cameraButton.performClick();
        assertEquals(123, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(123, new String[0], new int[] {0, 0, 0});
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a 1200x900 bitmap under "data".
        Bitmap shot = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        int before = a.messages.size();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        waitFor(() -> {
            a.initData(); // the upload runs on its own thread; the timer's polls show its message
            return a.messages.size() > before;
        });
        // Type 1 is a photo message, and its content is an uploaded file name ending in ".jpg".
        assertEquals(1, last(a).type);
        assertTrue(last(a).content.endsWith(".jpg"));

        a.photoButton.performClick();
        a.photoPopup.pickPhotoButton.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery answers a media uri; the media store gives its file
        Gallery.file = a.getCacheDir() + "/t4-gallery.jpg";
        try (FileOutputStream out = new FileOutputStream(Gallery.file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 52, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> {
            a.initData();
            // The message's content is the file's name, not its full path.
            return "t4-gallery.jpg".equals(last(a).content);
        });
    }

    @Test
    public void aPhotoWithNoFileSendsNothing() throws Exception {
        signIn("t4b");
        ChatActivity a = open(null);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = a.messages.size();
        // neither the gallery's uri nor the media store's lookup of a file gives a row
        a.photoButton.performClick();
        a.photoPopup.pickPhotoButton.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Three picks that give no file: the content uri while no Gallery is registered in this
        // test, then two file uris.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setDataAndType(Uri.parse("file:///sdcard/DCIM/t4b.jpg"), "image/jpeg"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/t4b.jpg")));
        // the cache folder can't take the shot's file
        java.io.File cache = a.getCacheDir();
        for (java.io.File f : cache.listFiles()) {
            f.delete();
        }
        assertTrue(cache.delete() && cache.createNewFile());
        try {
            a.photoButton.performClick();
            a.photoPopup.cameraButton.performClick();
            Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        } finally {
            // The folder is restored in finally, so the cache is usable again even if the block
            // throws.
            assertTrue(cache.delete() && cache.mkdir());
        }
        // None of the four results added a message.
        assertEquals(before, a.messages.size());
    }

    /** The media store as the gallery's answer is read: one image, its file under the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * The path every query returns. The test sets it before registering the provider.
         */
        static String file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri, projection or selection, the cursor holds one row with file in the
            // DATA column.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {file});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void callCustomerService() {
        signIn("t5");
        ChatActivity a = open(null);
        a.phoneButton.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the region's phone number as a tel: uri.
        assertEquals("tel:" + app().region.phone, dial.getDataString());
    }

    @Test
    public void openAPhotoAndAGoodsCard() throws Exception {
        int uid = signIn("t6").id, region = app().region.id;
        // Posts a photo message and a goods-card message from uid 1. The test later finds their
        // views by ids 0 and 1.
        post("/service_add", "region_id", region, "uid_from", 1, "uid_to", uid, "type", 1, "content", "t6.jpg");
        JSONObject card = new JSONObject().put("goods_name", "上海青").put("goods_id", 101).put("rcggid", 1001).put("region_id", region)
                .put("origin", "深圳光明").put("cover", "g101a.jpg");
        post("/service_add", "region_id", region, "uid_from", 1, "uid_to", uid, "type", 2, "content", card.toString());
        ChatActivity a = open(null);
        // Tapping the photo message shows the image viewer.
        a.messageList.findViewById(0).performClick();
        assertTrue(a.imageViewer.isShowing());
        // Tapping the card opens GoodsActivity, whose Goods holds the card's goods_id as position
        // and its rcggid as groupId.
        a.messageList.findViewById(1).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), next.getComponent().getClassName());
        Goods goods = (Goods) next.getSerializableExtra("goods");
        assertEquals(101, goods.position);
        assertEquals(1001, goods.groupId);
    }
}
