package com.dorveno.fenshuajiang.gw9e.wxapi;

import com.jallevio.sdk.ActivityCallback;

/**
 * 微信client 回调activity示例
 */

public class WXEntryActivity extends ActivityCallback
{
}
