/*
 * Pairs a response code with a readable message. Any code other than RESULT_OK counts as a
 * failure, and toString shows both the message and the code for logs.
 */
package info.zenberex.fwe.anotherprince.billing;

/*
 *  アプリ内課金の処理結果(応答コードとメッセージ)
 */
public class BillingResult {
    // Google Play の応答コード
    public static final int RESULT_OK = 0;
    /**
     * Reported when the billing service cannot be bound.
     */
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
