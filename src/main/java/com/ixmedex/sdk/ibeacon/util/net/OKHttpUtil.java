/*
 * Process-wide wrapper around a single OkHttpClient, so every request shares its connection pool
 * and threads.
 */
package com.ixmedex.sdk.ibeacon.util.net;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * OkHttp的简单封装,所有请求共用一个客户端
 */
public final class OKHttpUtil {
	private static final OKHttpUtil instance = new OKHttpUtil();
	private final OkHttpClient client = new OkHttpClient();

	private OKHttpUtil() {
	}

	public static OKHttpUtil getInstance() {
		return instance;
	}

	/**
	 * 异步GET请求,结果交给callback
	 */
	public void asyncGetRequest(String url, Callback callback) {
		// enqueue returns at once; OkHttp runs the call on its own threads and calls back there,
		// not on the main thread.
		client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
	}
}
