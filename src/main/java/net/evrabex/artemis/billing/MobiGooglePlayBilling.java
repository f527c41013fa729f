package net.evrabex.artemis.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evrabex.artemis.MobiActivity;

/**
 * The Google Play store: product details and prices, the purchase flow, and each purchase checked
 * against the game's public key before the engine hears of it.
 */
public class MobiGooglePlayBilling implements PurchasesUpdatedListener {

	private final MobiActivity m_Activity;
	private final String m_PublicKey;
	private final BillingClient m_BillingClient;
	private boolean m_BillingSetupDone = false;

	private final Set<String> m_InAppSkus = new LinkedHashSet<>();
	private final Map<String, ProductDetails> m_ProductDetails = new HashMap<>();
	private final Set<String> m_ConsumableSkus = new HashSet<>();

	public MobiGooglePlayBilling(final MobiActivity activity, final String publicKey) {
		m_Activity = activity;
		m_PublicKey = publicKey;
		m_BillingClient = BillingClient.newBuilder(activity)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();
		m_BillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(final BillingResult billingResult) {
				MobiActivity.LogDebug("billing setup finished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
				m_BillingSetupDone = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
			}

			@Override
			public void onBillingServiceDisconnected() {
				m_BillingSetupDone = false;
			}
		});
	}

	public boolean IsBillingSetupDone() {
		return m_BillingSetupDone;
	}

	public void addInAppSku(final String sku) {
		m_InAppSkus.add(sku);
	}

	/**
	 * Queries the details of the added products and the purchases the user owns; with verify, each
	 * owned purchase is handled as a new one.
	 */
	public void FinalSetupSkuAndPurchase(final boolean verify) {
		if (!m_InAppSkus.isEmpty()) {
			final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
			for (final String sku : m_InAppSkus) {
				products.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(sku)
						.setProductType(BillingClient.ProductType.INAPP)
						.build());
			}
			m_BillingClient.queryProductDetailsAsync(
					QueryProductDetailsParams.newBuilder().setProductList(products).build(),
					(billingResult, productDetailsList) -> {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							MobiActivity.LogError("product details query failed: " + billingResult.getDebugMessage());
							return;
						}
						for (final ProductDetails details : productDetailsList) {
							m_ProductDetails.put(details.getProductId(), details);
						}
					});
		}

		m_BillingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				(billingResult, purchases) -> {
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						MobiActivity.LogError("purchases query failed: " + billingResult.getDebugMessage());
						return;
					}
					if (verify) {
						for (final Purchase purchase : purchases) {
							handlePurchase(purchase);
						}
					}
				});
	}

	// the formatted price, "" while the product's details are unknown
	public String getSkuPrice(final String sku) {
		final ProductDetails details = m_ProductDetails.get(sku);
		if (details == null || details.getOneTimePurchaseOfferDetails() == null) {
			return "";
		}
		return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
	}

	public void launchBillingFlow(final Activity activity, final String sku, final boolean consumable) {
		final ProductDetails details = m_ProductDetails.get(sku);
		if (details == null) {
			MobiActivity.LogError("no product details for " + sku);
			OnPurchaseExceptionForSku(sku);
			return;
		}
		if (consumable) {
			m_ConsumableSkus.add(sku);
		} else {
			m_ConsumableSkus.remove(sku);
		}

		final BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
				.build();
		final BillingResult result = m_BillingClient.launchBillingFlow(activity, params);
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			MobiActivity.LogError("billing flow for " + sku + " failed: " + result.getDebugMessage());
			OnPurchaseExceptionForSku(sku);
		}
	}

	@Override
	public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (final Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
			return;
		}
		// cancelled or failed: the sku whose flow the activity started
		MobiActivity.LogError("purchase not done: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
		OnPurchaseExceptionForSku(m_Activity.GetTrackingLastPurchaseSku());
	}

	// a pending purchase waits for its next update; a purchased one reaches the engine only once verified
	private void handlePurchase(final Purchase purchase) {
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}
		if (!verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
			for (final String sku : purchase.getProducts()) {
				MobiActivity.LogError("purchase verification failed for " + sku);
				OnPurchaseExceptionForSku(sku);
			}
			return;
		}
		boolean consumable = false;
		for (final String sku : purchase.getProducts()) {
			nativeOnPurchaseSucceeded(sku, purchase.getOriginalJson(), purchase.getSignature());
			consumable |= m_ConsumableSkus.contains(sku);
		}

		if (consumable) {
			m_BillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
					(billingResult, purchaseToken) -> MobiActivity.LogDebug("consumed: " + billingResult.getResponseCode()));
		} else if (!purchase.isAcknowledged()) {
			m_BillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
					billingResult -> MobiActivity.LogDebug("acknowledged: " + billingResult.getResponseCode()));
		}
	}

	/**
	 * The signature must be the SHA1withRSA signature of signedData under publicKey, a Base64 X.509
	 * RSA key. No key, no signature or any error refuses the purchase.
	 */
	private static boolean verifyPurchase(final String publicKey, final String signedData, final String signature) {
		if (publicKey == null || publicKey.isEmpty() || signature == null || signature.isEmpty()) {
			return false;
		}
		try {
			final PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			final Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (final Exception e) {
			MobiActivity.LogError("purchase verification error: " + e);
			return false;
		}
	}

	public void OnPurchaseExceptionForSku(final String sku) {
		nativeOnPurchaseFailed(sku);
	}

	// the project has no tracking SDK: the verified purchase is logged
	public void onPurchaseVerificationSucceedForTracking(final String sku) {
		Log.i("mobi-billing", "purchase verified for tracking: " + sku + " " + getSkuPrice(sku));
	}

	private static native void nativeOnPurchaseSucceeded(String sku, String purchaseJson, String signature);
	private static native void nativeOnPurchaseFailed(String sku);
}
