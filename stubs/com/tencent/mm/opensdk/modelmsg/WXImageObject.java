// Stand-in for the WeChat OpenSDK (stubs/), a sign-in, share and billing service not rebuilt here: a shared picture.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    @Override
    public boolean checkArgs() {
        return imageData != null && imageData.length > 0;
    }

    @Override
    public String toString() {
        return "image=" + imageData.length;
    }
}
