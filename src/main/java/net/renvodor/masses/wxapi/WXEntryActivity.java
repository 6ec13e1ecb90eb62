/*
 * Receives WeChat SDK callbacks. The SDK's IWXAPI is built in onCreate, and each delivered intent
 * goes to handleIntent, which calls back onReq or onResp. onResp saves the response on the
 * application object, copies the error code for pay results, and then closes the activity.
 */
package net.renvodor.masses.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.popup.BaseActivity;
import net.renvodor.masses.BirdApplication;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler
{

	/**
	 * Created in onCreate, so onNewIntent depends on onCreate having run first.
	 */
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
		// Makes later getIntent calls return this intent instead of the one that first launched
		// the activity.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}


	@Override
	public void onReq(BaseReq req)
	{
		Log.e("WXEntryActivity","openid = " + req.openId);

		req.getType();
	}


	@Override
	public void onResp(BaseResp resp)
	{
		
	// Every response type is stored here, not only pay results.
	app.wxResponse=resp;
		Log.e("WXEntryActivity","WXEntryActivity BaseResp errCode=" + resp.errCode + ",errStr=" + resp.errStr);

		// 5: the result of a pay request, waited on by the pay polls
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			app.statusCode = resp.errCode;
		}
		// 19: response to launching a mini program
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM)
		{
			WXLaunchMiniProgram.Resp launchResp = (WXLaunchMiniProgram.Resp) resp;
		}
		// The activity closes after any response, but onReq leaves it open.
		this.finish();
	}
	
}
