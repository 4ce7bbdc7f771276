/*
 * Gathers one snapshot of device data into a single eagerly created instance: hardware
 * identifiers, build fields, root status, two installed apps' version codes and the last known
 * location. Callers get the instance from getInstance, call init once with a Context to fill the
 * fields, then read the getters or serialize it with toJSON. The static helpers read live values
 * on each call and do not touch the instance; init copies their results into the fields.
 */
package com.elvator.push;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.alibaba.fastjson.serializer.SerializerFeature;
import app.storage.StorageUtils;
import android.content.pm.PackageManager;

import com.elvator.common.FeedbackUtil;

import java.io.File;

public class DeviceFeature {
	private static DeviceFeature instance = new DeviceFeature();
	private String vendor;
	private String brand;
	private String model;
	private String imei;
	private String mac;
	private int api;
	private boolean root;
	private double latitude;
	private double longitude;
	private int versionCode;
	private int elvatorCode;
	
	/**
	 * Set only at the end of init, so later calls return early and keep the first snapshot.
	 */
	private boolean inited = false;

	public static double getGPSLatitude(Context context) {
		try {
			// Reads location only when the coarse-location permission is granted.
			// In every other case, including no cached fix or any exception, the result is 0.
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				Location passiveLocation = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE))
						.getLastKnownLocation("passive");
				if (passiveLocation != null) {
					return passiveLocation.getLatitude();
				}
			}
		} catch (Exception e) {
		}

		// A real coordinate of exactly 0 can't be told apart from this fallback.
		return 0;
	}

	public static double getGPSLongitude(Context context) {
		try {
			// Same permission gate and passive-provider lookup as getGPSLatitude, returning
			// longitude instead.
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
						.getLastKnownLocation("passive");
				if (location != null) {
					return location.getLongitude();
				}
			}
		} catch (Exception e) {
		}

		return 0;
	}

	public static DeviceFeature getInstance() {
		return instance;
	}

	public static String getMAC(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
		// When the Wi-Fi service or its connection info is null, the fixed fallback string is
		// returned instead of a MAC.
		return connectionInfo != null ? connectionInfo.getMacAddress() : "ffffffffffff";
	}

	public String getBrand() {
		return this.brand;
	}

	public String getImei() {
		return this.imei;
	}

	public static String getIMEI(Context context) {
		return StorageUtils.getDeviceId2(context);
	}

	public int getApi() {
		return this.api;
	}

	public String getModel() {
		return this.model;
	}

	public String getVendor() {
		return this.vendor;
	}

	public String getMac() {
		return this.mac;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public int getVersionCode() {
		return this.versionCode;
	}

	public int getElvatorCode() {
		return this.elvatorCode;
	}

	public double getLatitude() {
		return this.latitude;
	}
	
	/**
	 * 初始化手机硬件信息
	 */
	public void init(Context context) {
		if (inited) {
			return;
		}
		
		// The static helpers fill each field in turn, and the setters below can overwrite any
		// value afterwards.
		imei = getIMEI(context);
		mac = getMAC(context);
		vendor = Build.MANUFACTURER;
		brand = Build.BRAND;
		model = Build.MODEL;
		root = isRooted();
		api = Build.VERSION.SDK_INT;
		// Each version code is read for a fixed package name through FeedbackUtil.
		versionCode = FeedbackUtil.getVersionCode(context, "com.elvator.cloud");
		elvatorCode = FeedbackUtil.getVersionCode(context, "com.elvator.phoneapp");
		try {
			// Both helpers already catch their own exceptions and return 0. Each one does its own
			// provider lookup.
			longitude = getGPSLongitude(context);
			latitude = getGPSLatitude(context);
		} catch (Exception e) {
		}

		inited = true;
	}

	public boolean isRoot() {
		return this.root;
	}

	public boolean isRooted() {
		// Returns true as soon as any of these six su paths exists, checking only whether the file
		// exists.
		for (String filePathStr : new String[] { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su" }) {
			if (new File(filePathStr).exists()) {
				return true;
			}
		}
		return false;
	}

	public void setApi(int api) {
		this.api = api;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setElvatorCode(int elvatorCode) {
		this.elvatorCode = elvatorCode;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String toJSON() {
		// Serializes this instance with fastjson, using PrettyFormat to indent the output across
		// lines.
		return com.alibaba.fastjson.JSON.toJSONString(this, SerializerFeature.PrettyFormat);
	}
}
