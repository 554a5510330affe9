/*
 * MIDlet entry point that keeps the running instance, its Display and the game canvas in static
 * fields where other classes can reach them. The first startApp builds the canvas, shows it and
 * runs it on its own thread. Later startApp and pauseApp calls only forward showNotify and
 * hideNotify to that same canvas.
 */
package st;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChessCanvas3;

public class STA extends MIDlet {
    public static STA instance;
    public static Display display;
    public static ChessCanvas3 canvas;
    
    /**
     * Asks the platform to open url, then closes the MIDlet; the stop and destroy calls run whether
     * or not the request threw.
     */
    public static void launchUrl(String url) {
        try {
            instance.platformRequest(url);        }
        catch (Exception e) {
            if ("Nokia".equals("sonyericsson"))
                return;
        }
        // leave the game after the request
        if (!"Nokia".equals("Samsung"))  {
            ChessCanvas3.requestStop();
            instance.notifyDestroyed();
        }
    }
    
    public void startApp() {
        // A non-null canvas means this is a resume, so building a second canvas and thread is
        // skipped.
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        // launchUrl reads instance, so it must be set here first.
        instance = this;
        display = Display.getDisplay(this);
        canvas = new ChessCanvas3();
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }
    
    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
            if ("Nokia".equals("Motorola") && ChessCanvas3.currentMusic != null) {
                try {
                    ChessCanvas3.currentMusic.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
}
