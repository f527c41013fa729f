/*
 * Tests the store flow: a purchase with no Play Store connection, and purchase updates whose
 * signatures MobiGooglePlayBilling checks against a public key before reporting success or
 * failure. Results are read from Engine.calls, cleared before each test.
 */
package net.evrabex.artemis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import net.evrabex.artemis.billing.MobiGooglePlayBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Activity.class, Engine.GLView.class, Engine.Store.class})
public class StoreTest {
	@Before
	public void clear() {
		Engine.calls.clear();
	}

	@Test
	public void purchaseWithoutThePlayStoreAlertsAndFails() {
		StartTest.launch();
		// Added as Gems but reported as gems; with no connection no price is known, so the lookup
		// gives an empty string.
		MobiActivity.addproductID("Gems");
		MobiActivity.purchase("Gems", true, null);
		assertEquals("Not connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("[failed gems]", Engine.calls.subList(Engine.calls.size() - 1, Engine.calls.size()).toString());
		assertEquals("", MobiActivity.getSkuPrice("gems"));
	}

	// Signs the UTF-8 bytes with SHA1withRSA and returns Base64 without line breaks, the signature
	// form passed to Purchase below.
	static String sign(KeyPair keys, String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	@Test
	public void onlyPurchasesSignedWithTheKeySucceed() throws Exception {
		MobiActivity game = StartTest.launch();
		// A fresh key pair each run; the public key is passed as Base64 of its X.509 encoding.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		String json = "{\"orderId\":\"1\",\"productId\":\"gems\",\"purchaseState\":0,\"purchaseToken\":\"t\"}";
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		Engine.calls.clear();

		// The same purchase arrives three times: correctly signed, signed over the JSON plus a
		// trailing space, and correctly signed with no key, so only the first succeeds.
		new MobiGooglePlayBilling(game, key).onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, sign(keys, json))));
		new MobiGooglePlayBilling(game, key).onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, sign(keys, json + " "))));
		new MobiGooglePlayBilling(game, null).onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, sign(keys, json))));
		assertEquals("[succeeded gems, failed gems, failed gems]", Engine.calls.toString());

		Engine.calls.clear();
		// Launching a flow on this freshly built instance reports failure for the product, as the
		// assertion shows.
		new MobiGooglePlayBilling(game, key).launchBillingFlow(game, "gems", true);
		assertEquals("[failed gems]", Engine.calls.toString());
	}
}
