package unnamed;

/**
 * Polls every 100 ms. Set message before pending, because the flag alone triggers playback.
 */
public final class SoundThread implements Runnable {

    String message = "";
    boolean pending = false;
    private boolean running = true;

    public SoundThread() {
    }

    public final void run() {
        while (running) {
            if (pending) {
                System.out.println("running");
                Game.playEffect(message, false);
                pending = false;
            }
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
