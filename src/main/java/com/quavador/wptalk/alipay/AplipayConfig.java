/*
 * Constants for the Alipay secure payment service: its server address and the file name of its
 * plugin APK.
 */
package com.quavador.wptalk.alipay;

public class AplipayConfig {
    
    // 安全服务域名
    public static final String server_url = "https://msp.alipay.com/x.htm";
    // 安全支付控件的安装包文件名
    public static final String ALIPAY_PLUGIN_NAME = "Alipay_msp_online.apk";
    
}
