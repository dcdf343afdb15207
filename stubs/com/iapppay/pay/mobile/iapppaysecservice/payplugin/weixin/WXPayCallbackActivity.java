// Stand-in for the payment plug-in's WeChat callback screen, a billing service that no registry
// here serves: every payment is reported as not paid, and nothing sets it to paid.
package com.iapppay.pay.mobile.iapppaysecservice.payplugin.weixin;

import android.app.Activity;
import android.os.Bundle;

public class WXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
