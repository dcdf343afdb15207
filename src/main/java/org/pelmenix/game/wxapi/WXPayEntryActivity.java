/*
 * Inherits all of its behaviour unchanged from the payment library's WeChat pay callback activity.
 */
package org.pelmenix.game.wxapi;

import com.iapppay.pay.mobile.iapppaysecservice.payplugin.weixin.WXPayCallbackActivity;

public class WXPayEntryActivity extends WXPayCallbackActivity {

}
