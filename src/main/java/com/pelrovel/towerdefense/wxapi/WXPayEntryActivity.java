/*
 * Overrides only onResp, so intents still reach WXUtility.api through the inherited onCreate and
 * onNewIntent. A pay answer gets one of three toasts, any other type gets none, and the activity
 * finishes in both cases.
 */
package com.pelrovel.towerdefense.wxapi;

import android.widget.Toast;

import com.pelrovel.towerdefense.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 微信支付的回调：提示支付结果。接收方式同 WXEntryActivity。
 */
public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String result;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                result = Constants.ERR_CODE_PAY_SUCCESS;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                result = Constants.ERR_CODE_PAY_USER_CANCEL;
            } else {
                // Every code except success and user cancel, for example -1, shows the common pay
                // error.
                result = Constants.ERR_CODE_PAY_COMMON;
            }
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
