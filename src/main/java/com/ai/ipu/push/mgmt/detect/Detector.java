/*
 * Asynchronous probe contract: each result is reported through Callback success or failure.
 */
package com.ai.ipu.push.mgmt.detect;

/**
 * 推送服务探测器
 */
public interface Detector<T> {

	void detect(T target, Callback callback);

	interface Callback {
		void onSuccess(String result);

		void onFailure(Throwable e);
	}
}
