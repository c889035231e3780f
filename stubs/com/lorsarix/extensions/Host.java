// Stand-in for the app that loads InApps: native side, activity start, example run.
package com.lorsarix.extensions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InApps.class)
@RunWith(RobolectricTestRunner.class)
public class Host {

	public static String last;

	@Implementation
	protected static void nativeResultPurchase(String result) {
		show("purchase " + result);
	}

	@Implementation
	protected static void nativeResultDetails(boolean result, float priceValue, String priceText, String productID, String description, String title, String currency) {
		show("details " + result + "," + priceValue + "," + priceText + "," + productID + "," + description + "," + title + "," + currency);
	}

	@Implementation
	protected static void nativeResultRestore(boolean result, String productID, boolean purchased) {
		show("restore " + result + "," + productID + "," + purchased);
	}

	private static void show(String result) {
		System.out.println(result);
		last = result;
	}

	public static InApps start(PlayStore store, String license) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), store);
		InApps inApps = new InApps(Robolectric.buildActivity(Activity.class).setup().get(), license);
		shadowOf(Looper.getMainLooper()).idle();
		return inApps;
	}

	@Test
	public void run() throws Exception {
		InApps inApps = start(new PlayStore(System.getProperty("products")), System.getProperty("license"));
		for (String id : System.getProperty("ids").split(",")) {
			InApps.requestDetails(id);
			InApps.purchase(id);
			// left unpaid
			inApps.onActivityResult(32459, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			InApps.restore(id);
			InApps.consume(id);
		}
		inApps.onDestroy();
	}
}
