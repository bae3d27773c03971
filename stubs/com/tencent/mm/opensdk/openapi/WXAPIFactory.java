// Stand-in for the WeChat OpenSDK (stubs/), a sign-in, share and billing service not rebuilt here: creates the app's handle on WeChat.
// WeChat counts as installed when the package manager knows com.tencent.mm. A request is sent only
// when WeChat is installed and the request's checkArgs() holds; each one sent is logged under the
// tag "WeChat". WeChat's answer comes back as an intent with the extras "type" (a ConstantsAPI
// command), "errCode" and, for a login, "code"; handleIntent turns it into the matching response.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext(), appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled() || !req.checkArgs()) return false;
            Log.i("WeChat", "sendReq app=" + appId + " " + req);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("type")) return false;
            BaseResp resp;
            switch (intent.getIntExtra("type", 0)) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("code");
                    resp = auth;
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    resp = new SendMessageToWX.Resp();
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    resp = new PayResp();
                    break;
                default:
                    return false;
            }
            resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
            handler.onResp(resp);
            return true;
        }
    }
}
