// Stand-in for WeChat's SDK (com.tencent.mm.sdk.modelmsg.WXMediaMessage): a shared message.
// Written as extras "wx_title", "wx_description", "wx_thumb_data" (JPEG bytes) plus its media
// object's extras.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap bitmap) {
		thumbData = compress(bitmap, Bitmap.CompressFormat.JPEG, 85);
	}

	public void toBundle(Bundle bundle) {
		bundle.putString("wx_title", title);
		bundle.putString("wx_description", description);
		bundle.putByteArray("wx_thumb_data", thumbData);
		if (mediaObject != null) {
			mediaObject.toBundle(bundle);
		}
	}

	static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return out.toByteArray();
	}

	public interface IMediaObject {
		void toBundle(Bundle bundle);
	}
}
