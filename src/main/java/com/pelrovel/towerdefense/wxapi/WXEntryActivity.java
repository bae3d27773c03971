/*
 * onCreate and onNewIntent both hand their intent to the shared WXUtility.api, which calls onResp
 * back on this activity; onReq does nothing. onResp picks one toast message from the answer's type
 * and errCode, closes the waiting dialog, passes any login answer to Unity, and finishes after
 * every answer.
 */
package com.pelrovel.towerdefense.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelrovel.towerdefense.Constants;
import com.pelrovel.towerdefense.MainActivity;
import com.pelrovel.towerdefense.WXUtility;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 微信登录、分享的回调：提示结果，关闭等待框，登录时把 code 交给 Unity。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXUtility.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest answer when this activity is reused.
        setIntent(intent);
        WXUtility.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any type other than a login is treated as a share, so ERR_OK on a share gives the share
        // success message.
        boolean isLogin = resp.getType() == ConstantsAPI.COMMAND_SENDAUTH;
        String result;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = isLogin ? Constants.ERR_CODE_SUCCESS : Constants.ERR_CODE_SHARE_SUCCESS;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = Constants.ERR_CODE_CANCEL;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = Constants.ERR_CODE_DENY;
                break;
            // Codes other than OK, cancel and denial, such as -5, give the unknown message.
            default:
                result = Constants.ERR_CODE_UNKNOWN;
                break;
        }
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        MainActivity.cancelWaiting();

        // Only login answers reach Unity, and only while Unity's current activity is a
        // MainActivity. A cancelled login still goes there, with errCode as a string such as "-2".
        if (isLogin && UnityPlayer.currentActivity instanceof MainActivity) {
            JSONObject json = new JSONObject();
            try {
                json.put("errCode", String.valueOf(resp.errCode));
                json.put("code", ((SendAuth.Resp) resp).code);
            } catch (Exception e) {
            }
            ((MainActivity) UnityPlayer.currentActivity).callUnityFunc("OnWXLoginResult", json.toString());
        }
        // Reached for every answer, whether it is a login or not.
        finish();
    }
}
