// Stand-in for the store's billing service, which is not rebuilt here. Every purchase answers not paid;
// only a test's own call to setPaid(true) makes it pay. No licence or store key is made.
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.Date;
import java.util.UUID;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onBillingError(int errorCode, Throwable error);
    }

    private static boolean paid;
    private final IBillingHandler handler;

    public BillingProcessor(Context context, IBillingHandler handler) {
        this.handler = handler;
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public void purchase(Activity activity, String productId) {
        if (paid) {
            handler.onProductPurchased(productId, new TransactionDetails(productId, UUID.randomUUID().toString(), new Date()));
        } else {
            handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        }
    }
}
