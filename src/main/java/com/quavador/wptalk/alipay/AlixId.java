/*
 * Integer codes for the Alipay plugin steps (pay, install check, download failure, install without
 * download), starting from a base of zero.
 */
package com.quavador.wptalk.alipay;

public final class AlixId {
	/* 下载支付宝失败 */
	final public static int RQF_DOWNLOAD_FAILED = 3;
	
	/* 支付的基点 */
	final public static int BASE_ID = 0;

	/* 支付宝安装环境是否OK */
	final public static int RQF_INSTALL_CHECK = 2;

	/* 支付 */
	final public static int RQF_PAY = 1;

	/* 无需下载 */
	final public static int RQF_INSTALL_WITHOUT_DOWNLOAD = 4;

}
