package net.elrenor.gobrowserkiosklockdown.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * A purchase reported by the Play Billing Library, with the app's public key to check its signature.
 */
public class Purchase {
    com.android.billingclient.api.Purchase purchase;
    String publicKey;

    Purchase(com.android.billingclient.api.Purchase purchase, String publicKey) {
        this.purchase = purchase;
        this.publicKey = publicKey;
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }

    public String getSku() {
        return purchase.getProducts().get(0);
    }

    /**
     * Checks the store's signature of the purchase data against the app's public key
     * (SHA1withRSA); false when it does not match or cannot be checked.
     */
    public boolean validate() {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes());
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Purchase: " + purchase.getOriginalJson();
    }
}
