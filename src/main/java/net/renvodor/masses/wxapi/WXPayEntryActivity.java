package net.renvodor.masses.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.popup.BaseActivity;
import net.renvodor.masses.BirdApplication;

/**
 * WeChat hands the result of a PayReq to this activity. Its code is kept in app.statusCode, which
 * the pay polls (PayPollThread, PayPollThread2) wait on while it is -8.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler
{

	public IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app=(BirdApplication)this.getApplication();
		wxApi = WXAPIFactory.createWXAPI(this,
				"YOUR_WECHAT_APP_ID", false);
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req)
	{
	}

	@Override
	public void onResp(BaseResp resp)
	{
		Log.e("WXPayEntryActivity","BaseResp errCode=" + resp.errCode + ",errStr=" + resp.errStr);
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			app.statusCode = resp.errCode;
		}
		this.finish();
	}

}
