/*
 * Robolectric tests drive InApps against a PlayStore billing service that is built from a JSON
 * product list. Each test first calls Host.start, which binds the store and creates InApps. It
 * then calls the static InApps methods and compares Host.last, the text that Host built from the
 * most recent native callback.
 */
package com.lorsarix.extensions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.*;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InAppsTest {

	static final String GOLD = "[{productId:gold,title:Gold,description:Coins,price:$2,price_amount_micros:2e6,price_currency_code:USD}]";
	static final String PURCHASE = "{productId:gold,orderId:o1,purchaseToken:t1,purchaseTime:9}";

	@Test
	public void details() throws Exception {
		InApps inApps = Host.start(new PlayStore(GOLD), "key");
		InApps.requestDetails("gold");
		// The price 2.0 is price_amount_micros, 2e6, divided by a million.
		assertEquals("details true,2.0,$2,gold,Coins,Gold,USD", Host.last);
		// The product tin is not in the store, so getSkuDetails drops it and the failure callback
		// carries empty strings and 0.0.
		InApps.requestDetails("tin");
		assertEquals("details false,0.0,,tin,,,", Host.last);
		inApps.onDestroy();
		// After onDestroy, even a product the store sells reports false.
		InApps.requestDetails("gold");
		assertEquals("details false,0.0,,gold,,,", Host.last);
	}

	@Test
	public void purchaseRestoreConsume() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		PlayStore store = new PlayStore(GOLD);
		// The license is the Base64 public key, so InApps can verify signatures made with the
		// matching private key.
		InApps inApps = Host.start(store, Base64.encodeToString(keys.getPublic().getEncoded(), 0));
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		// The signature covers exactly the PURCHASE text that is later sent as
		// INAPP_PURCHASE_DATA.
		signer.update(PURCHASE.getBytes());
		String signature = Base64.encodeToString(signer.sign(), 0);
		InApps.purchase("tin");
		// The store answers getBuyIntent for tin with code 4, which the host sees as errorcode
		// 101.
		assertEquals("purchase result:fail,errorcode:101,id:tin", Host.last);
		String result = "purchase result:ok,id:gold,productId:gold,orderId:o1,purchaseToken:t1,purchaseTime:" + new Date(9) + ",purchaseInfo.signature:" + signature;
		// The first pass sends the real signature and expects ok. The second pass puts an "A" in
		// front of it, verification fails, and the callback reports errorcode 102.
		for (String forged : new String[] {"", "A"}) {
			InApps.purchase("gold");
			inApps.onActivityResult(32459, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", forged + signature));
			assertEquals(result, Host.last);
			result = "purchase result:fail,errorcode:102,id:gold";
		}
		// The store returns the purchase from getPurchases only once the test adds it, stored
		// under its token t1.
		store.owned.put("t1", PURCHASE);
		InApps.restore("gold");
		assertEquals("restore true,gold,true", Host.last);
		InApps.consume("gold");
		// Consume removes t1 from owned.
		assertEquals(0, store.owned.size());
	}
}
