// Stand-in for the WeChat OpenSDK (stubs/), a sign-in, share and billing service not rebuilt here: a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public abstract boolean checkArgs();
}
