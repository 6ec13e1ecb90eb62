/*
 * Lets a user create a new consignee address or edit or delete an existing one, then sends the
 * change to the server. onCreate reads an optional ConsigneeAddress from the launching intent.
 * With one, the screen is in edit mode and prefilled; without one, it is in add mode and the
 * delete button is hidden. Text watchers copy each field into the matching string on every edit,
 * and the map location comes back from AddressChoiceActivity through onActivityResult. Saving runs
 * checkInput, then addAddress or updateAddress posts JSON asynchronously; an empty reply is
 * retried through the static retry helpers, and a zero result closes the screen.
 */
package net.renvodor.masses;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AddressDeleteCallback;
import app.data.ApiResponse;
import app.data.ConsigneeAddress;
import app.data.Location;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;

import org.json.JSONObject;

public class AddressAddActivity extends BaseActivity implements View.OnClickListener
{
    public RelativeLayout backButton;
    public LinearLayout saveButton;
    public LinearLayout deleteButton;
    public LinearLayout navBar;
    public TextView titleView;

    public EditText consigneeInput;
    public EditText phoneInput;
    public EditText addressNumInput;
    public TextView  addressText;
    public TextView  chooseButton;
    /**
     * Starts as an empty string rather than null so checkInput can strip and measure it before the
     * user has typed anything; addressNum below follows the same rule.
     */
    public String consignee = "";
    /**
     * Null until the phone field is edited or filled in edit mode, which is why checkInput tests
     * it for null before measuring it.
     */
    public String phone;
    /**
     * Place text from the picker, or the part of a stored address before the "-:" separator; on
     * save it is joined to addressNum with that separator.
     */
    public String address;
    public String addressNum = "";
    /**
     * Non-null selects edit mode: save calls updateAddress and delete is allowed; null means add
     * mode.
     */
    public ConsigneeAddress addressData = null;
    /**
     * 0 means no location picked yet; checkInput refuses any coordinate below 1, so a usable value
     * must come from the stored address or the picker.
     */
    public double latitude = 0;
    public double longitude = 0;

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.address_add_rlyo_navi_back:
                finish();
                break;
            case R.id.address_add_lyo_save:
            {
                // Every save starts with retry count 0, and the response handlers raise it on each
                // retry.
                if (null == addressData)
                    addAddress(0);
                else
                    updateAddress(0);
            }
            break;
            case R.id.address_add_lyo_delete:
            {
                // Add mode has nothing on the server to delete; the button is also hidden in that
                // mode.
                if (null == addressData)
                    return;

                String title = getResources().getString(R.string.address_delete);
                String msg =  getResources().getString(R.string.address_delete_confirm);
                String yes = getResources().getString(R.string.sys_yes);
                String no = getResources().getString(R.string.sys_cancel);

                // The delete request is sent only from the positive button; the negative listener
                // is empty, so cancelling just closes the dialog.
                app.showConfirmDialog(yes, no, title, msg,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAddress(AddressAddActivity.this, addressData.id, 0);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                        AddressAddActivity.this, R.drawable.ic_ask);
            }
            break;
            case R.id.address_add_tv_address_choice:
            {
                // Passes the current address (null in add mode) to the picker; request code 1033
                // is what onActivityResult checks for when the picker returns.
                Intent intent = new Intent(AddressAddActivity.this.getApplicationContext(), AddressChoiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("address_data", addressData);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1033);
            }
            break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back closes the screen without saving, and the key event still goes on to the
        // superclass.
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            finish();
        }

        return super.onKeyUp(keyCode,event);
    }

    /**
     * Static so it can be reached with only the activity reference. The response goes to an
     * AddressDeleteCallback built with the same id.
     */
    public static void deleteAddress(final AddressAddActivity act, final int addressID, final int httpCount)
    {
        final String url = AppUtils.miniappUrl("/address_delete");

        try
        {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("address_id", addressID);

            act.app.apiClient.postAsync(url, jsonParam, act, httpCount, new AddressDeleteCallback(act,addressID));

        } catch (Exception e) {
            // Any exception while building the JSON or posting is printed and dropped, so nothing
            // is sent and the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Re-entry points for the response callbacks in this class; each one re-runs the full save,
     * including checkInput on the current field values, before posting again.
     */
    public static void retryUpdateAddress(final AddressAddActivity act, final int httpCount)
    {
        act.updateAddress(httpCount);
    }

    public static void retryAddAddress(final AddressAddActivity act, final int httpCount)
    {
        act.addAddress(httpCount);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing its toast: location,
     * phone, consignee, place text, then address number. For example, with a picked location, the
     * phone "1234567" (7 characters) fails even if every other field is filled. The phone filter
     * caps input at 11, so accepted phones have 8 to 11 characters.
     */
    public final boolean checkInput()
    {
        //check param
        if (longitude < 1 || latitude < 1)
        {
            showToastRes(R.string.address_add_position_hint, Toast.LENGTH_SHORT);
            return false;
        }

        if (null == phone || phone.length() < 8)
        {
            showToastRes(R.string.address_add_phone_hint, Toast.LENGTH_SHORT);
            return false;
        }

        // The consignee is measured after AppUtils.stripInvalidXmlChars, so text that the helper
        // removes entirely counts as empty.
        String temp = AppUtils.stripInvalidXmlChars(consignee);

        if (temp.length() < 1)
        {
            showToastRes(R.string.address_add_consignee_hint, Toast.LENGTH_SHORT);
            return false;
        }

        // Reuses the position toast, because the place text arrives from the picker together with
        // the coordinates.
        if (address.length() < 1)
        {
            showToastRes(R.string.address_add_position_hint, Toast.LENGTH_SHORT);
            return false;
        }

        temp = AppUtils.stripInvalidXmlChars(addressNum);
        if (temp.length() < 1)
        {
            showToastRes(R.string.address_add_address_num_tips, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    /**
     * Sends the address id with the edited fields; there is no login check on this path, and
     * neither region nor user id goes into the payload.
     */
    public final void updateAddress(final int httpCount)
    {
        if (!checkInput())
            return;

        final String url = AppUtils.miniappUrl("/address_update");
        try
        {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("address_id", addressData.id);
            jsonParam.put("latitude", latitude);
            jsonParam.put("longitude", longitude);
            jsonParam.put("phone", phone);
            jsonParam.put("consignee", consignee);
            // Joined with "-:" so onCreate can split it back later; for example, place "Park Road"
            // and number "12B" are sent as "Park Road-:12B".
            String fullAddress = address + "-:" + addressNum;
            jsonParam.put("address", fullAddress);

            app.apiClient.postAsync(url, jsonParam, this, httpCount, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse resp) {
                    // A missing or empty body counts as a failed request. If resp.httpCode is 0, 1
                    // or 2, the request is posted again with that value plus one; from 3 upward
                    // the data-error toast ends the attempt.
                    if (null == resp.body || resp.body.isEmpty())
                    {
                        if (resp.httpCode < 3)
                        {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            retryUpdateAddress(AddressAddActivity.this, ++resp.httpCode);
                        }
                        else
                        {
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }

                        return;
                    }

                    // A non-zero result is shown with its code appended, for example the
                    // update-fail text followed by ":5", and the screen stays open for another
                    // try.
                    if (0 != resp.result)
                    {
                        String errTips = getResources().getString(R.string.server_update_fail) + ":" + resp.result;
                        showToastText(errTips, Toast.LENGTH_LONG);
                        return;
                    }

                    // Only a body with result 0 closes the screen; nothing is handed back to the
                    // caller through setResult.
                    finish();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validation runs before the login check, so a user who is not logged in is sent to
     * LoginActivity only once the form is valid.
     */
    public final void addAddress(final int httpCount)
    {
        if (!checkInput())
            return;

        //check user
        if (null == app.user)
        {
            // The request is dropped, not queued, so the user has to press save again after
            // logging in.
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            return;
        }

        final String url = AppUtils.miniappUrl("/address_add");
        try
        {
            // The values sent are the stripped forms that checkInput measured, so the consignee
            // and number the server receives pass the same length rules.
            String reqConsignee = AppUtils.stripInvalidXmlChars(consignee);
            String reqAddressNum = AppUtils.stripInvalidXmlChars(addressNum);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("latitude", latitude);
            // Region id and user id are sent only on this add path.
            jsonParam.put("region_id", app.region.id);
            jsonParam.put("longitude", longitude);
            jsonParam.put("phone", phone);
            jsonParam.put("consignee", reqConsignee);
            //address+"-:"+number
            String fullAddress = address + "-:" + reqAddressNum;
            jsonParam.put("address", fullAddress);
            jsonParam.put("uid", app.user.id);

            app.apiClient.postAsync(url, jsonParam, this, httpCount, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse resp) {
                    // Same retry rule as updateAddress, but the retry goes back through
                    // addAddress, so the validation and the login check run again.
                    if (null == resp.body || resp.body.isEmpty())
                    {
                        if (resp.httpCode < 3)
                        {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            retryAddAddress(AddressAddActivity.this, ++resp.httpCode);
                        }
                        else
                        {
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }

                        return;
                    }

                    if (0 != resp.result)
                    {
                        String errTips = getResources().getString(R.string.server_save_fail) + ":" + resp.result;
                        showToastText(errTips, Toast.LENGTH_LONG);
                        return;
                    }
                    finish();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a picker reply with request code 1033, RESULT_OK and a non-null Location updates state.
     * The picker's back paths also return RESULT_OK, but with a null Location; that reaches the
     * log branch and leaves the previous location untouched. The address number is kept in every
     * case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1033)
        {
            if (resultCode == RESULT_OK)
            {
               if (null != data)
               {
                   Location loc = (Location) data.getSerializableExtra("address_data");
                   if (null != loc)
                   {
                       this.latitude = loc.latitude;
                       this.longitude = loc.longitude;
                       addressText.setText(loc.address);
                       this.address = loc.address;
                   }
                   else
                   {
                       Log.e("AddressAddActivity", "onActivityResult null");
                   }
               }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw under a transparent status bar; onWindowFocusChanged later adds the
        // hidden-navigation flags.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_address_add);

        Intent intent = getIntent();
        // Null in add mode; a non-null value switches the screen to edit mode further down.
        addressData = (ConsigneeAddress) intent.getSerializableExtra("address_data");

        titleView = (TextView) findViewById(R.id.address_add_txv_navi_title);
        navBar = (LinearLayout) findViewById(R.id.address_add_lyo_navigatebar);

        backButton = (RelativeLayout) findViewById(R.id.address_add_rlyo_navi_back);
        saveButton = (LinearLayout) findViewById(R.id.address_add_lyo_save);
        saveButton.setOnClickListener(this);
        deleteButton = (LinearLayout) findViewById(R.id.address_add_lyo_delete);
        deleteButton.setOnClickListener(this);

        consigneeInput = (EditText) findViewById(R.id.address_add_et_consignee);
        consigneeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // The consignee is capped at 12 characters, the phone at 11 digits and the number at 32.
        // The watchers copy each edit into its field, and those fields are all that save and
        // checkInput read.
        consigneeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        consigneeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                consignee = editable.toString();
            }
        });

        phoneInput = (EditText) findViewById(R.id.address_add_et_phone);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                phone = editable.toString();
            }
        });

        addressNumInput = (EditText) findViewById(R.id.address_add_et_address_num);
        addressNumInput.setInputType(InputType.TYPE_CLASS_TEXT);
        addressNumInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        addressNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                addressNum = editable.toString();
            }
        });

        chooseButton = (TextView)findViewById(R.id.address_add_tv_address_choice);
        addressText  = (TextView)findViewById(R.id.address_add_tv_address);
        chooseButton.setOnClickListener(this);

        // app must be set before any click handler runs, since save, delete and the confirm dialog
        // all go through it.
        app = ((BirdApplication) getApplication());
        app.applyItemLayout(navBar,0);
        backButton.setOnClickListener(this);

        if (null != addressData)
        {
            titleView.setText(getResources().getString(R.string.address_modify));

            latitude = addressData.latitude;
            longitude = addressData.longitude;

            this.consignee = addressData.consignee;
            phone         = addressData.phone;
            // setText fires the watchers, which write the same values back into consignee and
            // phone.
            consigneeInput.setText(consignee);
            phoneInput.setText(phone);

            // A stored address has the form "<place>-:<number>", and only the first two pieces are
            // used. Without a separator, the number field and addressNum stay empty.
            String[] tmpAddressStr = addressData.address.split("-:");
            this.address = tmpAddressStr[0];
            addressText.setText(address);
            if (tmpAddressStr.length > 1)
            {
                addressNum = tmpAddressStr[1];
                addressNumInput.setText(addressNum);
            }
        }
        else
        {
            titleView.setText(getResources().getString(R.string.address_addnew));

            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onRestoreInstanceState(savedInstanceState, persistentState);

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, for example after the delete dialog
        // closes, so the navigation bar goes back to hidden.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }
}
