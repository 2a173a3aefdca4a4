/*
 * Checks how DorlaLioSettings turns the device's identity into one FeatrueGameRequest for the
 * process: Wi-Fi MAC, any IMEI, Build device and model, package name and the Android platform
 * type. Each test clears the cached instance, then shapes the shadowed Wi-Fi and telephony
 * services before its first getInstance call.
 */
package com.dorlalio.featuregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DorlaLioSettingsTest {

	private Activity activity;

	@Before
	public void setUp() {
		// Clears the process-wide instance by reflection; without this the second test would get
		// the instance built in the first, with its MAC, and its own settings would have no
		// effect.
		ReflectionHelpers.setStaticField(DorlaLioSettings.class, "mInstance", null);
		activity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Sets the MAC that the shadowed WifiManager reports in its connection info; call it before
	 * getInstance so the request sees it.
	 */
	private void setMac(String mac) {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress(mac);
	}

	@Test
	public void buildsOneRequestFromTheDeviceForTheProcess() {
		setMac("0a:1b:2c:3d:4e:5f");
		DorlaLioSettings settings = DorlaLioSettings.getInstance(activity);
		Featuregame.FeatrueGameRequest request = settings.getRequest();
		// No device id was set on the telephony shadow, so the imei field is left unset rather
		// than filled.
		assertFalse(request.hasImei());
		assertEquals("0a:1b:2c:3d:4e:5f", request.getMac());
		assertEquals(Build.DEVICE, request.getDevice());
		assertEquals(Build.MODEL, request.getModel());
		assertEquals(activity.getPackageName(), request.getPackagename());
		assertEquals(Featuregame.FeatrueGameRequest.PlatformType.PM_ANDROID, request.getPlatformtype());
		assertEquals("0a:1b:2c:3d:4e:5f", settings.getMacAddress());
		// A second Activity gets the same object back, so a later context does not rebuild the
		// request.
		assertSame(settings, DorlaLioSettings.getInstance(Robolectric.setupActivity(Activity.class)));
	}

	@Test
	public void takesAnImeiWhenThereIsOneAndLeavesOutAnEmptyMac() {
		// An empty MAC next to a real IMEI checks that each identifier is kept or dropped on its
		// own.
		setMac("");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		DorlaLioSettings settings = DorlaLioSettings.getInstance(activity);
		assertEquals("356938035643809", settings.getRequest().getImei());
		// The empty MAC is neither put in the request nor returned: hasMac is false and
		// getMacAddress gives null.
		assertFalse(settings.getRequest().hasMac());
		assertNull(settings.getMacAddress());
	}
}
