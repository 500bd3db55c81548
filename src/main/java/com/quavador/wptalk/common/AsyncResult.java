package com.quavador.wptalk.common;

import android.content.Context;

/**
 * 异步任务的结果：结果数据或异常
 */
public class AsyncResult {

	private Object data = null;
	private Exception exception = null;

	/**
	 * 成功的结果
	 *
	 * @param data 结果数据
	 */
	public AsyncResult(Object data) {
		this.data = data;
	}

	/**
	 * 失败的结果
	 *
	 * @param exception 异常
	 */
	public AsyncResult(Exception exception) {
		this.exception = exception;
	}

	public Object getData() {
		return data;
	}

	/**
	 * @return true 任务出错
	 */
	public boolean hasError() {
		return exception != null;
	}

	/**
	 * 以Toast提示错误信息
	 */
	public void makeToast(Context context) {
		if (exception != null) {
			AppException.all(exception).makeToast(context);
		}
	}
}
