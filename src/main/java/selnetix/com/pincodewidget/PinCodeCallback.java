/*
 * Receives the complete PIN text once all digits are entered.
 */
package selnetix.com.pincodewidget;

@FunctionalInterface
public interface PinCodeCallback {
    void onPinCodeCompleted(String code);
}
