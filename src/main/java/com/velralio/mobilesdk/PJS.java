/*
 * Represents a device reached over HTTP at each host in mConnectionInfoList. fetchID sends GET
 * /property to each host in turn and sets the device ID from the first non-empty serial_number.
 * checkExistence sends GET /state, stops at the first host that answers 200 and drops the hosts
 * tried before it from the list. fetchPDL and fetchModelName return mDeviceInfo unchanged.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * PJSを表すクラス。
 *
 * <p><pre>
 * PJS。
 * </pre>
 *
 */
class PJS extends Device {

	/**
	 * コンストラクタ
	 *
	 * @param deviceInfo  デバイス情報
	 */
	protected PJS(final DeviceInfo deviceInfo){
		super(deviceInfo);
	}

	/**
	 * コンストラクタ
	 * 接続情報のみでの生成も可能な様にする。
	 *
	 * @param connectionInfo  接続情報
	 */
	protected PJS(final ConnectionInfo connectionInfo){
		super(connectionInfo);
	}

	/**
	 * 各接続先のIDを取得する
	 *
	 * @return ID
	 */
	@Override
	DeviceInfo fetchID() {
		// A null list gives null, not an empty DeviceInfo.
		if (null == mConnectionInfoList) {
			return null;
		}

		// 各接続先からIDの取得を試みる
		String serialNumber = null;
		JSONObject propertyJson = null;

		for(final ConnectionInfo connectionInfo : mConnectionInfoList) {
			final String address = connectionInfo.getNetwork().getHostName();

			// /property 結果を取得
			propertyJson = getProperty(address);
			// Hosts that fail or return no JSON are skipped.
			if(null == propertyJson) {
				continue;
			}

			serialNumber = JSONUtil.getString(propertyJson, "serial_number");
			if(!TextUtils.isEmpty(serialNumber)) {
				break;
			}
		}

		// Only null aborts; if the last parsed property had an empty serial_number, that empty
		// string becomes the ID.
		if(null == serialNumber) {
			return null;
		}
		//IDの取得に成功したので、mDeviceInfoにセット
		mDeviceInfo.setID(serialNumber);

		return mDeviceInfo;
	}

	@Override
	DeviceInfo fetchPDL() {

		return mDeviceInfo;
	}

	@Override
	DeviceInfo fetchModelName() {

		return mDeviceInfo;
	}

	@Override
	boolean checkExistence() {
		final List<ConnectionInfo> deleteTargetList = new ArrayList<>();
		boolean result = false;
		// Stops at the first host that answers; a host that fails goes into deleteTargetList.
		for (final ConnectionInfo connectionInfo : mConnectionInfoList) {
			final String address = connectionInfo.getNetwork().getHostName();
			result = checkExistence(address);
			if(result) {
				break;
			} else {
				deleteTargetList.add(connectionInfo);
			}
		}
		// Removal happens after the loop, since removing inside the for-each would throw
		// ConcurrentModificationException.
		for (final ConnectionInfo connectionInfo : deleteTargetList) {
			mConnectionInfoList.remove(connectionInfo);
		}
		return result;
	}

	/**
	 * Get /property
	 *
	 * @param address 接続先ホスト名
	 * @return JSONObject
	 */
	private JSONObject getProperty(final String address) {
		final Request request = new Request.Builder()
				.url("http://" + address + "/property")
				.get()
				.build();

		final OkHttpClient client = OkHttpUtil.createClient();
		Response response = null;
		try {
			// execute() is synchronous and blocks until the response arrives.
			response = client.newCall(request).execute();
			if(null == response) {
				return null;
			}
			return JSONUtil.create(response.body().bytes());
		} catch (final IOException e) {
			RMLogger.w("getProperty", "catch IOException", e);
			return null;
		} finally {
			// Closing the response releases its body and connection on every path.
			if (response != null){
				response.close();
			}
		}
	}

	/**
	 * Get /state で接続先の存在を確認する
	 *
	 * @param address 接続先ホスト名
	 * @return true:HTTP 200 応答あり。false:それ以外。
	 */

	private boolean checkExistence(final String address) {
		final Request request = new Request.Builder()
				.url("http://" + address + "/state")
				.get()
				.build();

		final OkHttpClient client = OkHttpUtil.createClient();
		Response response = null;
		try {
			response = client.newCall(request).execute();
			if(null == response) {
				return false;
			}
			// Only status 200 counts; redirects and other codes give false.
			return response.code() == 200;
		} catch (final IOException e) {
			RMLogger.w("checkExistence", "catch IOException", e);
			return false;
		} finally {
			if (response != null){
				response.close();
			}
		}
	}
}
