// Stand-in for the WeChat OpenSDK (stubs/), a sign-in, share and billing service not rebuilt here: a shared web page.
package com.tencent.mm.opensdk.modelmsg;

import android.text.TextUtils;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(webpageUrl);
    }

    @Override
    public String toString() {
        return "webpage=" + webpageUrl;
    }
}
