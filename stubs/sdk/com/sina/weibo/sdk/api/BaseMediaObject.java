// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.BaseMediaObject): what a Weibo share carries.
// toBundle writes extras "weibo_media_type" (getMediaType()), "weibo_identify", "weibo_title",
// "weibo_description", "weibo_action_url", "weibo_thumb_data" (JPEG bytes).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public abstract class BaseMediaObject {
	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public byte[] thumbData;

	public abstract String getMediaType();

	public void setThumbImage(Bitmap bitmap) {
		thumbData = compress(bitmap, Bitmap.CompressFormat.JPEG, 85);
	}

	public void toBundle(Bundle bundle) {
		bundle.putString("weibo_media_type", getMediaType());
		bundle.putString("weibo_identify", identify);
		bundle.putString("weibo_title", title);
		bundle.putString("weibo_description", description);
		bundle.putString("weibo_action_url", actionUrl);
		bundle.putByteArray("weibo_thumb_data", thumbData);
	}

	static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return out.toByteArray();
	}
}
