/*
 * Holds one store item with coin and bonus amounts, a local price and its SkuDetails; getID
 * returns the android field.
 */
package io.ralvirel.ghosttalk.data;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.database.Exclude;

public class PurchaseData {
	@Exclude
	public String item = "";
	public String android = "";
	public int bonus = 0;
	public int coin = 0;

	@Exclude
	public String price = "";

	@Exclude
	public SkuDetails skuDetails = null;

	public String getID() {
		return android;
	}
}
