package com.quavador.android.core;

import com.quavador.android.aiscore;

/**
 * Thin pass-through to aiscore that adds no checks, so failures show up only as the native return
 * values.
 */
public final class Score {
	private Score() {
	}
	
    /** 引擎创建接口。
     * @param cfg 字符串，Json格式，配置参数
     * @return 引擎句柄
     * @see com.quavador.android.aiscore.niu()
     */
	public static long niu(String cfg) {
		return aiscore.niu(cfg);
	}
	
	/** Delete引擎接口。
     * @param eid 引擎句柄
     * @see com.quavador.android.aiscore.delete()
     */
	public static int delete(long eid) {
		return aiscore.delete(eid);
	}
	
    /** 语音评测录音触发接口
     * @param eid 引擎句柄
     * @param ref 字符串，评测参考文本
     * @see com.quavador.android.aiscore.start()
     */
	public static int start(long eid, String ref, boolean isRef, int options) {
		return aiscore.start(eid, ref, isRef, options);
	}
	
    /** 录音数据馈送接口
     * @param eid 引擎句柄
     * @param buf byte[]音频数据                   
     * @see com.quavador.android.aiscore.feed()
     */
	public static int feed(long eid, byte[] buf) {
		// Always feeds the whole array. A null buf throws NullPointerException here, before the
		// native call.
		return aiscore.feed(eid, buf, buf.length);
	}
	
    /** 评测结束触发接口。
     * @param eid 引擎句柄
     * @return 字符串，评测结果。
     * @see com.quavador.android.aiscore.finish()
     */
	public static String finish(long eid) {
		return aiscore.finish(eid);
	}
}
