/*
 * Connects a BillingProcessor from the anjlab in-app billing library to native code. The static
 * entry points act through the most recently constructed instance and the processor held in static
 * fields. Until a constructor has run, they do nothing, except restore, which still reports false.
 * Purchase outcomes arrive later through onProductPurchased or onBillingError and are sent to
 * native code as comma-separated key:value strings. The host activity must forward
 * onActivityResult and call onDestroy.
 */
package com.lorsarix.extensions;

import android.app.Activity;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

public class InApps implements BillingProcessor.IBillingHandler {

	private boolean readyToPurchase = false;
	/**
	 * Set by purchase and cleared by either purchase callback; onBillingError reports only while
	 * it is set, so errors outside a pending purchase are dropped.
	 */
	private boolean waitPurchaseResult = false;
    private static final String LOG_TAG = "id_inapp";
	private static Activity app;
	private static String licenseKey;
	private static InApps me = null;
	private static BillingProcessor billingProcessor;
	private String productId;
	
	/**
	 * Each construction overwrites the static activity, key, processor and instance, so the static
	 * methods always use the latest ones.
	 */
	public InApps(Activity application, String license){
		
		app = application;
		licenseKey = license;
        billingProcessor = new BillingProcessor(app, licenseKey, this);
		me = this;
	}

	public void onDestroy(){
		
		if (me != null && billingProcessor != null) {
		        billingProcessor.release();
		}

	}
	
	public static void requestDetails(String productID){
		
		// Any exception from the lookup is swallowed, and then no details result reaches native
		// code.
		try {
			if (me != null) {

		        SkuDetails info = billingProcessor.getPurchaseListingDetails(productID);
		        
		        if (info != null) {
		        	nativeResultDetails(true, info.priceValue.floatValue(), info.priceText, info.productId, info.description, info.title, info.currency);
		        }else{
		        	// A missing listing is reported as failure with zero price and empty strings,
		        	// keeping the requested id.
		        	nativeResultDetails(false, 0f, "", productID, "", "", "");
		        }


			}
		} catch(Exception e){
		}
	}
	
	public static void purchase(String productID){
		if (me != null) {

			me.waitPurchaseResult = true; 
			me.productId = productID;


		if (billingProcessor != null) {
		        billingProcessor.purchase(app, productID);
		}

		}
	}

	public static void restore(String productID){
		boolean restored = false;
		boolean purchased = false;
		if (me != null && billingProcessor != null) {
			// Owned purchases are reloaded first so that isPurchased reflects the store rather
			// than a stale cache.
			restored = billingProcessor.loadOwnedPurchasesFromGoogle();
			purchased = billingProcessor.isPurchased(productID);
		}
		nativeResultRestore(restored, productID, purchased);
	}

	public static void consume(String productID){
		if (me != null && billingProcessor != null) {
			billingProcessor.consumePurchase(productID);
		}
	}
	
	@Override
 	public void onBillingInitialized() {

	}

	@Override
	public void onPurchaseHistoryRestored() {
		if (me != null) {
		}
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		if (me != null) {

			me.waitPurchaseResult = false;

			// If details or productId is null, an empty string is still sent, signalling no
			// parsable result.
			String output = new String();
		    if (details != null && productId != null) {
		    	output += "result:ok";
		    	output += ",id:" + productId;
		    	output += ",productId:" + details.productId;
		    	output += ",orderId:" + details.orderId;
		    	output += ",purchaseToken:" + details.purchaseToken;
		    	output += ",purchaseTime:" + details.purchaseTime;
		    	if (details.purchaseInfo != null && details.purchaseInfo.signature != null) {
		    		output += ",purchaseInfo.signature:" + details.purchaseInfo.signature;
		    	}
			}

			nativeResultPurchase(output);
		}
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		if (me != null && waitPurchaseResult) {

			waitPurchaseResult = false;

			String output = new String();
		    

	    	// For example, errorCode 1 on product coins gives "result:fail,errorcode:1,id:coins".
	    	output += "result:fail";
			output += ",errorcode:" + errorCode;
			output += ",id:" + me.productId;
	    	if (error  != null) {
	    		output += ",errormsg:" + error.getMessage();
	    	}
		    
			nativeResultPurchase(output);
		}
	}

	    
    /**
     * Returns true only when the billing processor consumed this activity result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean we_handled = false;
		if (me != null && billingProcessor != null) {
			we_handled = billingProcessor.handleActivityResult(requestCode, resultCode, data);
		}
        return we_handled;
  }
    
	// Results are passed back to the native side
	private static native void nativeResultPurchase(String result);
	private static native void nativeResultDetails(boolean result, float priceValue,String priceText, String productID, String description,String title, String currency);
	private static native void nativeResultRestore(boolean result, String productID, boolean purchased);
}
