// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.WebpageObject): a web page to share.
// Extras: "weibo_media_type" = "webpage", "weibo_default_text" besides BaseMediaObject's.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WebpageObject extends BaseMediaObject {
	public String defaultText;

	@Override
	public String getMediaType() {
		return "webpage";
	}

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString("weibo_default_text", defaultText);
	}
}
