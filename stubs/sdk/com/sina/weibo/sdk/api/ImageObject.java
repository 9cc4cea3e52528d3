// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.ImageObject): an image to share, kept as PNG
// bytes. Extras: "weibo_media_type" = "image", "weibo_image_data".
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

public class ImageObject extends BaseMediaObject {
	public byte[] imageData;

	public void setImageObject(Bitmap bitmap) {
		imageData = compress(bitmap, Bitmap.CompressFormat.PNG, 100);
	}

	@Override
	public String getMediaType() {
		return "image";
	}

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putByteArray("weibo_image_data", imageData);
	}
}
