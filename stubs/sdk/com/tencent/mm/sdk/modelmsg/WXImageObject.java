// Stand-in for WeChat's SDK (com.tencent.mm.sdk.modelmsg.WXImageObject): an image to share,
// kept as PNG bytes. Extras: "wx_media_type" = "image", "wx_image_data".
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		imageData = WXMediaMessage.compress(bitmap, Bitmap.CompressFormat.PNG, 100);
	}

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("wx_media_type", "image");
		bundle.putByteArray("wx_image_data", imageData);
	}
}
