/*
 * Fetches firmware listings and files over HTTP through the shared OKHttpUtil client and reports
 * results to abstract listener callbacks. Both list calls expect JSON with an errorCode, where 0
 * means success, and a data field. Each entry becomes a NetHex whose url is prefixed with the host
 * and whose size is divided by 1024. A non-zero code, a parse error or a network error reaches
 * onFailure as an IOException.
 */
package com.ixmedex.sdk.ibeacon.util.net;

import com.ixmedex.sdk.ibeacon.data.NetFirmware;
import com.ixmedex.sdk.ibeacon.data.NetHex;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetUtil {
	/**
	 * Read once at class load, along with the URLs built from it, so the property must be set
	 * before NetUtil is first touched.
	 */
	static String requestHost = System.getProperty("ixmedex.firmware.host", "http://files.example/file");
	static String list_firmware = requestHost + "/list?name=ibeacon";
	static String list_all_firmware = requestHost + "/list-firmware";

	private NetUtil() {
	}

	public static void listFirmware(
			final OnRequestParameterListener mParameterListener) {
		OKHttpUtil.getInstance().asyncGetRequest(list_firmware, new Callback() {

			@Override
			public void onResponse(Response response) {
				try {
					String result = response.body().string();
					JSONObject mJsonObject = new JSONObject(result);
					// A missing errorCode throws JSONException, which is caught below and reported
					// as onFailure.
					boolean success = (mJsonObject.getInt("errorCode") == 0);
					ArrayList<NetHex> firmware = new ArrayList<NetHex>();
					if (success) {
						JSONArray mJsonArray = mJsonObject.getJSONArray("data");
						for (int i = 0; i < mJsonArray.length(); i++) {
							JSONObject meachJsonObject = mJsonArray
									.getJSONObject(i);
							// Size is converted to a float of kilobytes, for example 2048 gives
							// 2.0, and url is appended to the host, so "/a.zip" becomes
							// requestHost + "/a.zip".
							firmware.add((new NetHex(meachJsonObject
									.getString("name"), meachJsonObject
									.getString("version"), new StringBuilder(
									meachJsonObject.getString("notes")),
									meachJsonObject.getString("signature"),
									requestHost
											+ meachJsonObject.getString("url"),
									(float) meachJsonObject.getLong("size")
											/ 1024)));
						}
						mParameterListener.onResponse(firmware);
					} else {
						// The whole response body becomes the exception message.
						mParameterListener.onFailure(new IOException(result));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// This also catches exceptions thrown by the listener's own onResponse, so a
					// listener can receive onFailure after onResponse.
					mParameterListener.onFailure(new IOException(e));
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				mParameterListener.onFailure(e);
			}
		});
	}

	/**
	 * data must contain all three arrays, dialog, ti and nordic; a missing one throws and is
	 * reported as a failure.
	 */
	public static void listAllFirmware(
			final OnRequestAllParameterListener mAllParameterListener) {
		OKHttpUtil.getInstance().asyncGetRequest(list_all_firmware,
				new Callback() {

					@Override
					public void onResponse(Response response) {
						try {
							String result = response.body().string();
							JSONObject mJsonObject = new JSONObject(result);
							boolean success = (mJsonObject.getInt("errorCode") == 0);
							ArrayList<NetFirmware> data = new ArrayList<NetFirmware>();
							if (success) {
								JSONObject mJsonObject2 = mJsonObject
										.getJSONObject("data");

								JSONArray mJsonArray = mJsonObject2
										.getJSONArray("dialog");
								NetFirmware mFirmware = new NetFirmware();
								mFirmware.setName("Dialog");
								for (int i = 0; i < mJsonArray.length(); i++) {
									JSONObject meachJsonObject = mJsonArray
											.getJSONObject(i);
									mFirmware
											.getFirmware()
											.add(new NetHex(
													meachJsonObject
															.getString("name"),
													meachJsonObject
															.getString("version"),
													new StringBuilder(
															meachJsonObject
																	.getString("notes")),
													meachJsonObject
															.getString("signature"),
													requestHost
															+ meachJsonObject
																	.getString("url"),
													(float) meachJsonObject
															.getLong("size")
															/ 1024));
								}

								JSONArray mJsonArray2 = mJsonObject2
										.getJSONArray("ti");
								NetFirmware mFirmware2 = new NetFirmware();
								mFirmware2.setName("Ti");
								for (int i = 0; i < mJsonArray2.length(); i++) {
									JSONObject meachJsonObject = mJsonArray2
											.getJSONObject(i);
									mFirmware2
											.getFirmware()
											.add(new NetHex(
													meachJsonObject
															.getString("name"),
													meachJsonObject
															.getString("version"),
													new StringBuilder(
															meachJsonObject
																	.getString("notes")),
													meachJsonObject
															.getString("signature"),
													requestHost
															+ meachJsonObject
																	.getString("url"),
													(float) meachJsonObject
															.getLong("size")
															/ 1024));
								}

								JSONArray mJsonArray3 = mJsonObject2
										.getJSONArray("nordic");
								NetFirmware mFirmware3 = new NetFirmware();
								mFirmware3.setName("Nordic");
								for (int i = 0; i < mJsonArray3.length(); i++) {
									JSONObject meachJsonObject = mJsonArray3
											.getJSONObject(i);
									mFirmware3
											.getFirmware()
											.add(new NetHex(
													meachJsonObject
															.getString("name"),
													meachJsonObject
															.getString("version"),
													new StringBuilder(
															meachJsonObject
																	.getString("notes")),
													meachJsonObject
															.getString("signature"),
													requestHost
															+ meachJsonObject
																	.getString("url"),
													(float) meachJsonObject
															.getLong("size")
															/ 1024));
								}

								// Listeners get exactly two entries: Dialog at index 0 and Nordic
								// at index 1.
								data.add(mFirmware);
								data.add(mFirmware3);
								// Ti firmware is parsed but not offered

								mAllParameterListener.onResponse(data);
							} else {
								mAllParameterListener.onFailure(new IOException(result));
							}
						} catch (Exception e) {
							e.printStackTrace();
							mAllParameterListener.onFailure(new IOException(e));
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {
						mAllParameterListener.onFailure(e);
					}
				});
	}

	public static void downloadFirmware(String url,
			final onRequestFileListener mFileListener) {
		OKHttpUtil.getInstance().asyncGetRequest(url, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				// OkHttp sends HTTP error statuses here too, since only transport failures go to
				// onFailure; the listener owns the stream and must read and close it.
				mFileListener.onResponse(response.body().byteStream());
			}

			@Override
			public void onFailure(Request request, IOException e) {
				mFileListener.onFailure(e);
			}
		});
	}

	private static void parserFirmware() {

	}

	/**
	 * onFailure is a no-op by default, so failures are dropped unless a subclass overrides it.
	 */
	static public abstract class OnRequestAllParameterListener {
		public void onFailure(IOException e) {
		}

		public abstract void onResponse(ArrayList<NetFirmware> firmware);
	}

	/**
	 * The stream passed to onResponse is the raw response body.
	 */
	static public abstract class onRequestFileListener {
		public void onFailure(IOException e) {
		}

		public abstract void onResponse(InputStream inputStream);
	}

	/**
	 * Used by listFirmware, which passes the flat list of NetHex entries.
	 */
	static public abstract class OnRequestParameterListener {
		public void onFailure(IOException e) {
		}

		public abstract void onResponse(ArrayList<NetHex> firmware);
	}
}
