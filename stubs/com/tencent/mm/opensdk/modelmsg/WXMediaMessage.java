// Stand-in for the WeChat OpenSDK (stubs/), a sign-in, share and billing service not rebuilt here: a shared message; its thumbnail may be at most 32 KB.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public interface IMediaObject {
        boolean checkArgs();
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    boolean checkArgs() {
        return mediaObject != null && mediaObject.checkArgs() && (thumbData == null || thumbData.length <= 32 * 1024);
    }

    @Override
    public String toString() {
        return mediaObject + " title=" + title + " thumb=" + (thumbData == null ? 0 : thumbData.length);
    }
}
