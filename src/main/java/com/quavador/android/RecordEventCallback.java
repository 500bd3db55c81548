package com.quavador.android;

import com.quavador.android.record.AiRecorder;
/**
 * 用于接收录音事件的回调，可以根据需求对录音数据进行预处理
 * 
 *
 */
public interface RecordEventCallback {

	/**
	 * 触发此回调时，表示录音已经开始
	 * 
	 * @param recorder
	 *            AiRecorder实例
	 */
	public void onRecordStarted(AiRecorder recorder);

	/**
	 * 触发此回调时，表示录音已经停止
	 * 
	 * @param recorder
	 *            AiRecorder实例
	 * @param flag
	 *            录音停止的原因
	 */
	public void onRecordStopped(AiRecorder recorder, final int flag);

	/**
	 * 触发此回调时，表示当前录音机在录音
	 * 
	 * @param recorder
	 *            AiRecorder实例
	 * @param buff
	 *            录音数据的二进制数组
	 * @param len
	 *            录音数据的二进制数组的长度
	 */
	public void onRecording(AiRecorder recorder, byte[] buff, int len);
}
