// Stand-in for the WeChat OpenSDK (stubs/), a sign-in, share and billing service not rebuilt here: the login (authorisation) request and answer.
package com.tencent.mm.opensdk.modelmsg;

import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public boolean checkArgs() {
            return !TextUtils.isEmpty(scope);
        }

        @Override
        public String toString() {
            return "SendAuth.Req scope=" + scope + " state=" + state;
        }
    }

    public static class Resp extends BaseResp {
        public String code;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }
    }
}
