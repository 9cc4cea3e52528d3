// Stand-in for WeChat's SDK (com.tencent.mm.sdk.modelmsg.WXWebpageObject): a web page to share.
// Extras: "wx_media_type" = "webpage", "wx_webpage_url".
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("wx_media_type", "webpage");
		bundle.putString("wx_webpage_url", webpageUrl);
	}
}
