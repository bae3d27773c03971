package com.pelrovel.towerdefense.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelrovel.towerdefense.Constants;
import com.pelrovel.towerdefense.WXUtility;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付的回调：提示支付结果。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXUtility.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WXUtility.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String result;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                result = Constants.ERR_CODE_PAY_SUCCESS;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                result = Constants.ERR_CODE_PAY_USER_CANCEL;
            } else {
                result = Constants.ERR_CODE_PAY_COMMON;
            }
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
