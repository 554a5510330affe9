package unnamed;

/**
 * Callback interface for screen components to communicate user actions.
 */
public interface ScreenListener
{
    /**
     * Implemented by the host screen. OverlayPanel calls it while drawing and when results arrive.
     */
    void beginDraw();
    void setLeftSoftKey(String label);
    void setRightSoftKey(String label);
    void setActive(boolean active);
    void refreshUser();
    void openRankZone();
    void openMyRank();
    void selectPay(int method);
    void goBackToGame();
    void openRankList();
    void requestAction(int signal);
}
