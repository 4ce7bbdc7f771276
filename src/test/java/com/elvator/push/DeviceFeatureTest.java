/*
 * Sets up a Robolectric device with granted location and phone-state permissions, an IMEI, a Wi-Fi
 * MAC, a last passive location and two installed packages. It then calls DeviceFeature.init twice
 * and checks the JSON that toJSON gives. Between the two calls com.elvator.cloud goes from
 * versionCode 7 to 8, yet 7 is expected, so the facts must be gathered by the first init only.
 */
package com.elvator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeatureTest {
	/**
	 * Registers a package with only a name and a versionCode. Calling it again for the same name
	 * is how the test changes that package's version between the two init calls.
	 */
	private static void install(Application app, String pkg, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void deviceFactsAreGatheredOnceAndGivenAsJson() {
		// the host's part: a phone with an IMEI, a Wi-Fi connection, a last location and the companion apps
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000011112222");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("a0:b1:c2:d3:e4:f5");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		Location where = new Location("passive");
		where.setLatitude(31.23);
		where.setLongitude(121.47);
		// The location is set as the last known one for the passive provider, the same provider
		// named on the Location.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("passive", where);
		install(app, "com.elvator.cloud", 7);
		install(app, "com.elvator.phoneapp", 12);

		DeviceFeature.getInstance().init(app);
		install(app, "com.elvator.cloud", 8);
		DeviceFeature.getInstance().init(app);
		JSONObject json = JSON.parseObject(DeviceFeature.getInstance().toJSON());
		assertEquals("860000011112222", json.getString("imei"));
		assertEquals("a0:b1:c2:d3:e4:f5", json.getString("mac"));
		assertEquals(Build.MANUFACTURER, json.getString("vendor"));
		assertEquals(Build.BRAND, json.getString("brand"));
		assertEquals(Build.MODEL, json.getString("model"));
		assertEquals(35, json.getIntValue("api"));
		assertFalse(json.getBooleanValue("root"));
		// versionCode must be 7, com.elvator.cloud's version at the first init, not the later 8.
		// elvatorCode must be 12, com.elvator.phoneapp's version.
		assertEquals(7, json.getIntValue("versionCode"));
		assertEquals(12, json.getIntValue("elvatorCode"));
		// Doubles are compared within 1e-9 rather than exactly.
		assertEquals(31.23, json.getDoubleValue("latitude"), 1e-9);
		assertEquals(121.47, json.getDoubleValue("longitude"), 1e-9);
	}
}
