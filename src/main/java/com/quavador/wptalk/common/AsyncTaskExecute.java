package com.quavador.wptalk.common;

/**
 * 异步任务的回调，结果封装在 AsyncResult 中
 */
public abstract class AsyncTaskExecute {

	/**
	 * 任务开始之前，在UI线程中调用；默认什么都不做
	 */
	public void onPreExecute() {
	}

	/**
	 * 任务结束之后，在UI线程中调用
	 *
	 * @param result 任务结果或异常
	 */
	public abstract void onPostExecute(AsyncResult result);
}
