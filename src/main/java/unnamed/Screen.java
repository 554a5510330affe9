package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that draws one frame per call; ChessCanvas and ChessCanvas2 implement it.
 */
public interface Screen {
    /**
     * Called once per frame; draws the whole frame into g.
     */
    void render(Graphics g);
}
