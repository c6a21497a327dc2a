// Part of the stand-in for the store's billing service (see BillingProcessor): what a purchase reports.
package billing;

import java.util.Date;

public class TransactionDetails {
    public final String productId;
    public final String orderId;
    public final Date purchaseTime;

    public TransactionDetails(String productId, String orderId, Date purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    @Override
    public String toString() {
        return productId + " " + orderId + " " + purchaseTime.getTime();
    }
}
