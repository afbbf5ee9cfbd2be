package com.lanlenor.app;

/**
 * 加载方式：WEBVIEW 直接在WebView中打开地址，HTTP 先从地址获取真实域名
 */
public enum ModeEnum {
    WEBVIEW,
    HTTP
}
