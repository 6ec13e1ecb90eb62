/*
 * Shows a chat between the logged-in user and the fixed recipient id 1 for the current region. It
 * loads history when created and then polls for new messages. onCreate wires the views and asks
 * loadMessages for up to 32 messages; every fifth initData call then fetches up to 3 more, which
 * addReceivedMessages appends to both the messages list and the ChatScrollView. Text, and a goods
 * card passed in the "goods_data" extra, go out through sendMessage; photos come from the gallery
 * (request 200) or camera (request 201) and are posted by uploadPhoto on a worker thread.
 * loadMessages and sendMessage retry on an empty response body while the response's httpCode is
 * below 3, and both open LoginActivity instead when no user is set.
 */
package net.renvodor.masses;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ChatItemClickListener;
import app.ui.ChatPhotoClickListener;
import app.ui.ChatWelcomeCallback;
import app.ui.DelayScrollThread;
import app.data.ApiResponse;
import app.data.ChatMessage;
import app.data.Goods;
import app.data.GoodsSummary;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.ChatPhotoPopup;
import app.popup.PhotoPopup;

import app.util.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import net.renvodor.masses.widget.BirdImageView;
import net.renvodor.masses.widget.ChatScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements View.OnClickListener {
    public LinearLayout navigationBar;
    public TextView titleView;
    public RelativeLayout backButton;
    public ChatScrollView messageList;
    public LinearLayout messageContainer;
    public EditText inputField;
    public TextView sendButton;
    public TextView phoneButton;
    /**
     * Mirrors the rows added to messageList: appendMessage and addReceivedMessages pass
     * messages.size() as the view index before adding, so list position and view position stay
     * equal.
     */
    public LinkedList<ChatMessage> messages;
    /**
     * Goods to offer in the chat; non-null only while the goods card is shown, and cleared after
     * the card is sent or after nine initData calls.
     */
    public Goods goodsData;
    /**
     * Kept in step with inputField by the TextWatcher, so the send handler reads this instead of
     * the EditText.
     */
    public String draftMessage = "";
    /**
     * Server "datetime" from the last non-empty fetch, sent back as the "datetime" parameter of
     * the next fetch; starts at 0 for the first load.
     */
    public int lastDatetime = 0;
    /**
     * Counts initData calls; reaching 5 triggers a poll and resets it to 0, and a successful send
     * raises it to 6 so the very next call polls.
     */
    public int pollCounter = 0;
    public ImageView photoButton;
    public LinearLayout goodsLayout;
    public TextView goodsNameView;
    public TextView goodsOriginView;
    public BirdImageView goodsCoverView;
    public PhotoPopup imageViewer;
    public ChatPhotoPopup photoPopup;
    /**
     * Counts initData calls while goodsData is set; at 9 the goods card is hidden.
     */
    public int goodsTicks;
    /**
     * Chooses the branch in onRequestPermissionsResult: 0 means the gallery, 1 (set by takePhoto)
     * means the camera.
     */
    public int photoSource;

    /**
     * Starting at 0 makes a permission result with code 123 open the gallery unless takePhoto ran
     * first.
     */
    public ChatActivity() {
        photoSource = 0;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // Lets the layout draw under the transparent status bar; onWindowFocusChanged later adds
        // the flags that hide the navigation bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        this.setContentView(R.layout.activity_chat);
        this.goodsData = (Goods)this.getIntent().getSerializableExtra("goods_data");
        if(this.goodsData != null) {
            DebugLog.logValue(DebugLog.newBuilder("mDataGoods="), this.goodsData.id, "ChatActivity");
        }

        this.titleView = (TextView)this.findViewById(R.id.chat_txv_navi_title);
        this.navigationBar = (LinearLayout)this.findViewById(R.id.chat_lyo_navigatebar);
        this.backButton = (RelativeLayout)this.findViewById(R.id.chat_rlyo_navi_back);
        this.messageList = (ChatScrollView)this.findViewById(R.id.chat_csv_datas);
        this.messageContainer = (LinearLayout)this.findViewById(R.id.chat_lyo_datas);
        this.goodsLayout = (LinearLayout)this.findViewById(R.id.chat_lyo_goods);
        this.goodsLayout.setOnClickListener(this);
        this.goodsNameView = (TextView)this.findViewById(R.id.chat_tv_goods_name);
        this.goodsOriginView = (TextView)this.findViewById(R.id.chat_tv_goods_origin);
        this.goodsCoverView = (BirdImageView)this.findViewById(R.id.chat_bimg_goods_cover);
        this.phoneButton = (TextView)this.findViewById(R.id.chat_tv_phone);
        this.phoneButton.setOnClickListener(this);
        this.sendButton = (TextView)this.findViewById(R.id.chat_tv_send);
        this.sendButton.setOnClickListener(this);
        this.photoButton = (ImageView)this.findViewById(R.id.chat_img_photo);
        this.photoButton.setOnClickListener(this);
        this.inputField = (EditText)this.findViewById(R.id.chat_et_msg);
        this.inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        // Caps the message at 64 characters before it reaches draftMessage or the "content"
        // parameter.
        this.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        this.inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                draftMessage = s.toString();
                // The send button exists only while there is text, so an empty draft normally
                // can't be sent from the UI.
                sendButton.setVisibility(draftMessage.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        app.applyItemLayout(navigationBar, 0);
        backButton.setOnClickListener(this);
        messages = new LinkedList<ChatMessage>();
        // Registers this screen as the app's current activity before the first network call is
        // made.
        app.currentActivity = this;
        // First load asks for up to 32 messages with tryCount 0; ChatWelcomeCallback receives the
        // result.
        loadMessages(0, 32, new ChatWelcomeCallback(this));
        if(goodsData != null) {
            goodsLayout.setVisibility(View.VISIBLE);
            goodsNameView.setText(goodsData.name);
            goodsOriginView.setText(goodsData.origin);
            // The card appears only when the intent carried goods, so the chat_lyo_goods click
            // handler can read goodsData.
            goodsCoverView.loadImage(goodsData.thumbnail, true, 0);
        }

        messageList.setOnItemClickListener(new ChatItemClickListener(this));
    }

    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.chat_img_photo: {
                // The first tap only constructs the popup; from the second tap on, the existing
                // popup is shown at the bottom centre against its anchorView.
                if(photoPopup != null) {
                    photoPopup.showAtLocation(photoPopup.anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                else {
                    photoPopup = new ChatPhotoPopup(this, new ChatPhotoClickListener(this));
                }

                break;
            }
            case R.id.chat_lyo_goods: {
                // Packs the goods into a JSON string that is sent as a message of type 2; the
                // cover is the first entry of images.
                JSONObject params = new JSONObject();

                try {
                    params.put("goods_name", goodsData.name);
                    params.put("goods_id", goodsData.position);
                    params.put("rcggid", goodsData.groupId);
                    params.put("region_id", app.region.id);
                    params.put("origin", goodsData.origin);
                    params.put("cover", goodsData.images[0]);
                    this.sendMessage(params.toString(), 2, 0, new AppUtils.ResultCallback() {
                        @Override
                        public void onResult(int code, JSONArray datas, JSONObject json) {
                            // Runs whatever the result code is, so the card disappears even when
                            // the send finally fails with 44.
                            goodsLayout.setVisibility(View.GONE);
                            goodsData = null;
                        }
                    });
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case R.id.chat_rlyo_navi_back: {
                this.finish();
                break;
            }
            case R.id.chat_tv_phone: {
                // ACTION_DIAL only opens the dialer with the region's number filled in; the user
                // still places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                StringBuilder builder = DebugLog.newBuilder("tel:");
                builder.append(this.app.region.phone);
                intent.setData(Uri.parse(builder.toString()));
                this.startActivity(intent);
                break;
            }
            case R.id.chat_tv_send: {
                // Guards the case where the button is tapped while draftMessage is still empty,
                // showing the hint toast instead of posting.
                if(this.draftMessage.length() < 1) {
                    this.showToastRes(R.string.chat_msg_hint, Toast.LENGTH_SHORT);
                    return;
                }
                this.sendMessage(this.draftMessage, 0, 0, new AppUtils.ResultCallback() {
                    @Override
                    public void onResult(int result, JSONArray datas, JSONObject currentJson) {
                        if (result == 0) {
                            draftMessage = "";
                            inputField.setText("");
                            sendButton.setVisibility(View.GONE);
                            // Example: pollCounter 2 becomes 6, the next initData makes it 7,
                            // which passes the threshold of 5 and fetches at once.
                            if (pollCounter < 6) {
                                pollCounter = 6;  // poll on the next tick
                            }
                        } else {
                            showToastRes(R.string.chat_msg_error, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive sticky flags are set again every time the window regains focus, which
        // keeps the navigation bar hidden after dialogs or returning from other activities.
        if(hasFocus) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public final void goToLogin() {
        Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
        this.startActivity(intent);
    }

    /**
     * Posts to /service_datas for page 1 with pageCount rows newer than lastDatetime. The callback
     * gets 0 with the "datas" array (possibly null) on a body, or 44 after retries run out.
     */
    public final void loadMessages(final int tryCount, final int pageCount, final AppUtils.ResultCallback callback) {
        String api_url = AppUtils.regionUrl("/service_datas");
        if(this.app.user == null) {
            this.goToLogin();
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("region_id", this.app.region.id);
            params.put("uid", this.app.user.id);
            params.put("datetime", this.lastDatetime);
            params.put("page", 1);
            params.put("page_count", pageCount);
            // tryCount is handed to the client and comes back in response.httpCode, which the
            // retry branch compares and increments.
            app.apiClient.postAsync(api_url, params, this, tryCount, new HttpUtils.ResultCallback() {
                public void onResult(ApiResponse response) {
                    if (response.body == null || response.body.isEmpty()) {
                        // server error
                        if (response.httpCode < 3) {
                            // Example: a first empty reply (httpCode 0) retries with 1, then 2,
                            // then 3; the reply after that yields 44, so the callback gets one
                            // final result.
                            ChatActivity.loadMessagesRetry(ChatActivity.this, ++response.httpCode, pageCount, callback);
                        } else {
                            if (callback != null) {
                                callback.onResult(44, null, null);
                            }
                        }
                    } else {
                        JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                        // lastDatetime advances only when something arrived, so an empty poll
                        // repeats the same window next time.
                        if (datas != null && datas.length() > 0) {
                            lastDatetime = AppUtils.optInt(response.json, "datetime");
                        }
                        if (callback != null) {
                            callback.onResult(0, datas, null);
                        }
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void initData() {
        // Each call advances the poll counter and, while goods are shown, the goods timer.
        ++this.pollCounter;
        if(this.goodsData != null) {
            ++this.goodsTicks;
        }

        if(this.pollCounter >= 5) {
            pollCounter = 0;
            // Polls ask for just 3 messages; the scroll to the bottom is delayed 800 ms and only
            // starts when at least one message was added.
            this.loadMessages(0, 3, new AppUtils.ResultCallback() {
                @Override
                public void onResult(int result, JSONArray datas, JSONObject currentJson) {
                    if(addReceivedMessages(datas) > 0) {
                        new DelayScrollThread(ChatActivity.this, 800).start();
                    }
                }
            });
        }

        // runOnUiThread is used because hiding the view must happen on the UI thread while this
        // method is not guaranteed to run there.
        if(this.goodsTicks >= 9) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    goodsLayout.setVisibility(View.GONE);
                    goodsData = null;
                }
            });
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes the activity on key release, and the event is still passed to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Adds a locally built message to the end of the chat without any network call. It uses the
     * current time in seconds and the user and region ids; it opens login instead when no user is
     * set.
     */
    public static void appendMessage(ChatActivity activity, String content, int mes_type) {
        if(activity.app.user == null) {
            activity.goToLogin();
            return;
        }

        ChatMessage msg = new ChatMessage(0, content,
                (int)(System.currentTimeMillis()/1000),
                mes_type, 1, activity.app.user.id, activity.app.region.id);
        // View index is taken before the list grows, so both end up at the same position.
        activity.messageList.addChatItem(msg, activity.messages.size());
        activity.messages.add(msg);
    }

    /**
     * Static entry points used from the response callbacks to repeat a request with a higher
     * tryCount.
     */
    public static void loadMessagesRetry(ChatActivity activity, int tryCount, int pageCount, AppUtils.ResultCallback callback) {
        activity.loadMessages(tryCount, pageCount, callback);
    }

    public static void sendMessageRetry(ChatActivity activity, String content, int mes_type, int tryCount, AppUtils.ResultCallback callback) {
        activity.sendMessage(content, mes_type, tryCount, callback);
    }

    /**
     * New messages go to the end of the chat. Returns how many were added, 0 for
     * a null or empty array.
     */
    public int addReceivedMessages(JSONArray datas) {
        int len = 0;
        if(datas != null) {
            int msgCount = datas.length();

            for(int i = 0; i < msgCount; ++i) {
                // Reads the array from its last element back to its first: for [A, B, C] the chat
                // gets C, then B, then A.
                ChatMessage msg = new ChatMessage(AppUtils.optJsonObjectAt(datas, msgCount - i - 1));
                messageList.addChatItem(msg, messages.size());
                messages.add(msg);
                ++len;
            }
        }

        return len;
    }

    public void goToGoods(GoodsSummary goodsData, ChatMessage msg, JSONObject datas) {
        // The parameter shadows the goodsData field. With no summary goodsSummaries is searched by
        // the message's goodsId. If that fails too, only a log line is written and nothing opens.
        if(goodsData == null) {
            goodsData = this.app.findGoodsSummary(msg.goodsId);
        }

        if(goodsData != null) {
            // Packs the summary, the message's goodsId and the raw JSON into a Goods passed to
            // GoodsActivity as the "goods" extra.
            Goods goods = new Goods(this.app.goodsUnits, goodsData, datas, msg.goodsId, 0, 0, 0);
            Intent intent = new Intent(this.getApplicationContext(), GoodsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("goods", goods);
            intent.putExtras(bundle);
            this.startActivity(intent);
        }
        else {
            DebugLog.logValue(DebugLog.newBuilder("!!!!!!!!goGoods cdn error, goods_id="), msg.goodsId, "ChatActivity");
        }

    }

    /**
     * Posts content with type mes_type from the current user to uid 1 via /service_add. The
     * callback gets 0 on any non-empty body, or 44 once the retries stop.
     */
    public final void sendMessage(String content, int mes_type, int tryCount, AppUtils.ResultCallback callback) {
        String api_url = AppUtils.regionUrl("/service_add");
        if(this.app.user == null) {
            this.goToLogin();
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("content", content);
            params.put("region_id", this.app.region.id);
            params.put("uid_from", this.app.user.id);
            params.put("uid_to", 1);
            params.put("type", mes_type);
            this.app.apiClient.postAsync(api_url, params, this, tryCount, new HttpUtils.ResultCallback() {
                public void onResult(ApiResponse response) {
                    if(response.body == null || response.body.isEmpty()) {
                        // server error
                        if(response.httpCode < 3) {
                            // Each retry shows a short toast, so the user sees one per attempt
                            // before the long error toast.
                            ChatActivity.this.showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            ChatActivity.sendMessageRetry(ChatActivity.this, content, mes_type, ++response.httpCode, callback);
                        } else {
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                            if(callback != null) {
                                callback.onResult(44, null, null);
                            }
                        }

                        return;
                    }

                    // Success is judged only by a non-empty body; its contents are not read and no
                    // data is passed on.
                    if(callback != null) {
                        callback.onResult(0, null, null);
                    }

                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the multipart upload on a new thread because network I/O can't run on the main thread.
     * It reads app.user.id directly, so it expects a logged-in user.
     */
    public void uploadPhoto(String url, final String filePath) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> textParams = new HashMap<String, String>();
                    textParams.put("uid_from", String.valueOf(app.user.id));
                    textParams.put("uid_to", "1");
                    textParams.put("region_id", String.valueOf(app.region.id));
                    // The text after the last "/" of the path becomes the file's field key; for
                    // "/cache/123.jpg" that is "123.jpg".
                    String[] parr = filePath.split("/");
                    String image_name = parr[parr.length - 1];
                    HashMap<String, File> fileparams = new HashMap<String, File>();
                    fileparams.put(image_name, new File(filePath));
                    // The server's reply is only logged; nothing is added to the chat and no
                    // callback is invoked.
                    String ret = app.apiClient.uploadMultipart(url, "service_photo", textParams, fileparams);
                    Log.e("ChatActivity", " 111 upload fiile" + ret);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void takePhoto() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE};
        // Marking the camera source first means that if checkPermissions leads to a permission
        // result, the handler calls takePhoto again instead of opening the gallery.
        this.photoSource = 1;
        if(this.app.checkPermissions(this, perms)) {
            Log.e("ChatActivity", "takePhoto checkPermission ok=");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // No output URI is given, so the camera returns only a small bitmap in the "data"
            // extra, which the 201 branch reads.
            this.startActivityForResult(intent, 201);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery pick: resolves the picked URI to a file path through MediaStore, then uploads
        // that file.
        if(requestCode == 200) {
            String imagePath = null;
            if (resultCode == RESULT_OK) {
                if ((data != null) && (data.getData() != null)) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    if (getContentResolver().query(selectedImage, filePathColumn, null, null, null) == null) {
                        selectedImage = data.getData();
                        String type =  data.getType();
                        if(selectedImage.getScheme().equals("file") && type != null && type.contains("image/")){
                            String path = selectedImage.getEncodedPath();
                            if(path != null){
                                path = Uri.decode(path);
                                ContentResolver cr = getContentResolver();
                                StringBuffer buff = new StringBuffer();
                                buff.append("(")
                                        .append(MediaStore.Images.ImageColumns.DATA).append("=")
                                        .append("?")
                                        .append(")");
                                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[] { MediaStore.Images.ImageColumns._ID },
                                        buff.toString(), new String[] { path }, null);
                                int index = 0;
                                // Keeps the _ID of the last matching row; 0 means no row matched
                                // and selectedImage is left unchanged.
                                for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext()) {
                                    index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                                }
                                if (index == 0) {
                                    //do nothing
                                } else {
                                    Uri uri_temp = Uri.parse("content://media/external/images/media/" + index);
                                    if(uri_temp != null) {
                                        selectedImage = uri_temp;
                                        Log.i("urishi",selectedImage.toString());
                                    }
                                }
                            }

                        }

                    }
                    // The DATA column of the first row is taken as the file path. No cursor or no
                    // row leaves imagePath null, and nothing is uploaded.
                    Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        imagePath = cursor.getString(columnIndex);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (imagePath != null && imagePath.length() > 0) {
                        uploadPhoto(AppUtils.regionUrl("/service_add_photo"), imagePath);
                    }

                } else {
                    // A cancelled or failed pick leaves an empty path, which is only logged.
                    imagePath = "";
                }
                Log.e("ChatActivity", "imagePath=" + imagePath);
            }
        }else if(requestCode == 201){
            String fileName = null;
            if(data != null && data.getExtras() != null) {
                final Bundle extras = data.getExtras();
                Bitmap bmp = (Bitmap) extras.get("data");
                DebugLog.logText(DebugLog.newBuilder("TAKE_IMAGE_RESULT_CODE="), bmp == null ? "null" : "ok", "ChatActivity");
                if(bmp == null) {
                    return;
                }

                int width = bmp.getWidth();
                int height = bmp.getHeight();

                // Only images wider than 800 are reduced: the shorter side becomes 800 and the
                // longer keeps the ratio. Example: 1600x1200 gives 1066x800 (1600/1200*800 =
                // 1066.67, truncated); 900x1200 gives 800x1066.
                if(width > 800) {
                    int scaleWidth = 800;
                    int scaleHeight = 800;
                    if(height > width) {
                        scaleHeight = (int)((float)height / (float)width * (float)scaleWidth);
                    } else if(width > height) {
                        scaleWidth = (int)((float)width / (float)height * (float)scaleHeight);
                    }

                    bmp = ThumbnailUtils.extractThumbnail(bmp, scaleWidth, scaleHeight);
                }

                // Names the file by the current time in milliseconds, so successive photos get
                // distinct names.
                fileName = this.getCacheDir().getPath() + "/" + System.currentTimeMillis() + ".jpg";
                Log.e("ChatActivity", "fileName=" + fileName);
                FileOutputStream out = null;
                boolean saved = false;

                try {
                    out = new FileOutputStream(fileName);
                    // Quality 52 of 100 trades detail for a smaller upload.
                    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 52, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                            // saved turns true only if the stream was opened and flush and close
                            // both succeeded.
                            saved = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // upload only once the file has been written and closed
                if (saved && fileName != null && fileName.length() > 0) {
                    uploadPhoto(AppUtils.regionUrl("/service_add_photo"), fileName);
                }

            }
        }
    }

    /**
     * These lifecycle overrides only delegate to BaseActivity; onDestroy additionally logs.
     */
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        Log.e("ChatActivity", "onDestroy");
    }

    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("ChatActivity", "onRequestPermissionsResult =");
        switch(requestCode) {
            // Code 123 is the only request handled here; others go to the superclass.
            case 123:
                int i;
                // Gallery needs just the first result granted; otherwise a denial toast is shown
                // and nothing opens.
                if(photoSource == 0) {
                    if(grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        this.showToastRes(R.string.permission_denied, Toast.LENGTH_SHORT);
                        return;
                    }

                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    this.startActivityForResult(pickIntent, 200);
                } else {
                    i = 0;

                    // Camera path walks every result and stops silently at the first denial. When
                    // all are granted, or grantResults is null or empty, takePhoto runs again and
                    // now starts the camera.
                    while(true) {
                        if(grantResults == null || i >= grantResults.length) {
                            this.takePhoto();
                            break;
                        }

                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            break;
                        }

                        ++i;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

}
