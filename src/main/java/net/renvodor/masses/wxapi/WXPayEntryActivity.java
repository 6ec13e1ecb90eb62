package net.renvodor.masses.wxapi;

/**
 * WeChat hands the result of a PayReq to this activity; WXEntryActivity.onResp keeps its code in
 * app.statusCode, which the pay polls (PayPollThread, ConfirmPayPollThread) wait on while it is -8.
 */
public class WXPayEntryActivity extends WXEntryActivity
{
}
