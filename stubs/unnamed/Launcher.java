/*
 * Stand-in for the outside SMS billing SDK's launcher (the charge SMS cannot be sent here). Every
 * request is answered "not paid". Only a test may switch the answer, through answerPaid.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class Launcher implements PaymentProvider, Runnable {
    private static boolean answerPaid = false;

    private final ChessCanvas owner;

    public Launcher(ChessCanvas owner) {
        this.owner = owner;
    }

    /** For tests only: makes later requests answer paid. Game code never calls it. */
    public static void answerPaid(boolean paid) {
        answerPaid = paid;
    }

    public void start(MIDlet midlet) {
    }

    /**
     * Answers once, about 1 s later on its own thread, so the "发送中..." popup is shown
     * first.
     */
    public void requestPayment(int channel, String code, String code2) {
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        owner.onPayResult(answerPaid ? 1 : -1);
    }
}
