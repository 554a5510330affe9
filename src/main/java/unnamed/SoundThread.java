/*
 * A background loop that plays at most one queued effect per poll through ChessCanvas.playEffect
 * while running is true.
 */
package unnamed;

/**
 * Polls every 100 ms. Set pendingSound before hasPending, because the flag alone triggers playback.
 */
public final class SoundThread implements Runnable {

    String pendingSound = "";
    volatile boolean hasPending = false;
    private boolean running = true;

    public SoundThread() {
    }

    public final void run() {
        while (running) {
            if (hasPending) {
                System.out.println("running");
                // The flag is cleared before playback, so a request posted while a sound plays is
                // picked up on the next poll.
                hasPending = false;
                ChessCanvas.playEffect(pendingSound, false);
            }
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
