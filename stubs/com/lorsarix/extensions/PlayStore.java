// Stand-in for the Play Store's billing service: sells its products, owns what tests give it.
package com.lorsarix.extensions;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {

	private final Map<String, String> products = new HashMap<>();
	// purchase data by token
	public final Map<String, String> owned = new HashMap<>();

	public PlayStore(String json) throws Exception {
		JSONArray list = new JSONArray(json);
		for (int i = 0; i < list.length(); i++) {
			products.put(list.getJSONObject(i).getString("productId"), list.getString(i));
		}
	}

	private static Bundle answer(int code, String key, ArrayList<String> list) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		bundle.putStringArrayList(key, list);
		return bundle;
	}

	/**
	 * Version, app and type are ignored in this stub, unlike the real service.
	 */
	public Bundle getSkuDetails(int version, String app, String type, Bundle skus) {
		ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
		ids.retainAll(products.keySet());
		ids.replaceAll(products::get);
		return answer(0, "DETAILS_LIST", ids);
	}

	public Bundle getBuyIntent(int version, String app, String sku, String type, String payload) {
		if (!products.containsKey(sku)) {
			return answer(4, null, null);
		}
		Bundle bundle = answer(0, null, null);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * This stub returns only the data list and ignores type and continuation. The real
	 * getPurchases also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
	 */
	public Bundle getPurchases(int version, String app, String type, String continuation) {
		return answer(0, "INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
	}

	public int consumePurchase(int version, String app, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	// Not used here
	public int isBillingSupported(int v, String p, String t) { return 0; }
	public int stub(int v, String p, String t) { return 0; }
	public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> o, String s, String t, String d) { return null; }
	public Bundle getBuyIntentExtraParams(int v, String p, String s, String t, String d, Bundle e) { return null; }
	public Bundle getPurchaseHistory(int v, String p, String t, String c, Bundle e) { return null; }
	public int isBillingSupportedExtraParams(int v, String p, String t, Bundle e) { return 0; }
}
