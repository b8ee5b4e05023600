/*
 * handleIntent parses an incoming intent and calls back onReq or onResp. If it cannot handle the
 * intent, the screen closes at once. onNewIntent runs the same path, so an instance that is
 * already open handles a later reply too. Every path ends with finish.
 */
package com.yk.wy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's replies: the intent is handed to the WeChat SDK, which calls back onReq or
 * onResp; the user is told the outcome and the screen closes.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api object is used here only to parse incoming intents, so no app id is given.
        api = WXAPIFactory.createWXAPI(this, null);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest reply.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        String msg;
        // Three outcomes: ERR_OK is success, ERR_USER_CANCEL is a cancel, and every other code is
        // a failure.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            msg = "操作成功";
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            msg = "操作已取消";
        } else {
            msg = "操作失败";
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        finish();
    }
}
