package com.ixmedex.sdk.ibeacon.data.callback;

/**
 * 重置密码的回调
 */
public abstract class PWResetCallback {
	/**
	 * @param code
	 *            0:成功 其他:失败
	 */
	public abstract void OnResetresult(int code);
}
