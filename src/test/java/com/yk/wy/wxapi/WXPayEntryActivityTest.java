/*
 * Launches the WeChat payment entry screen with intents built the way WeChat sends a pay reply. It
 * checks the toast each result code shows and that the screen finishes. An intent without those
 * extras finishes with no toast.
 */
package com.yk.wy.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The WeChat app is a host: the test sends its payment reply as WeChat does. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /**
     * Serializes a PayResp with the given code into the extras, then adds the pay command type and
     * the message extras. Content, version and package appear both in their own extras and as
     * arguments for the checksum extra, so they must stay in step.
     */
    private static Intent payReply(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        int sdkVersion = 0x27000D00;
        String wechat = "com.tencent.mm";
        return new Intent()
                .putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", wechat)
                .putExtra("_mmessage_checksum", a.a(content, sdkVersion, wechat));
    }

    /**
     * Creates, starts and resumes the screen with the intent, which is where it handles the reply.
     */
    private static Activity launch(Intent intent) {
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void paymentSuccessIsShownAndTheScreenCloses() {
        Activity activity = launch(payReply(0));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPaymentIsShown() {
        // Code -2 is the cancel reply: the screen finishes and still shows its cancel toast.
        assertTrue(launch(payReply(-2)).isFinishing());
        assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIntentNotFromWeChatJustFinishes() {
        assertTrue(launch(new Intent()).isFinishing());
        // No toast was shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
