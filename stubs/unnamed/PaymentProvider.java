/*
 * Stand-in for the outside SMS billing SDK: the interface of its provider, as ChessCanvas uses it.
 * The real SDK cannot be had here; Launcher is the stand-in implementation.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public interface PaymentProvider {
    /** One-time set-up with the running MIDlet. */
    void start(MIDlet midlet);

    /**
     * Sends one charge request. The answer comes later, exactly once, as
     * ChessCanvas.onPayResult(1) (paid) or onPayResult(-1) (not paid).
     */
    void requestPayment(int channel, String code, String code2);
}
