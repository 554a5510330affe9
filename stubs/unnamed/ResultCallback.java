/*
 * Stand-in for the outside QQ community SDK's callback interface (implemented by OverlayPanel).
 * Only the call the ForumClient stand-in makes is declared.
 */
package unnamed;

public interface ResultCallback {
    /** 2: upload succeeded, data is the server's text. 3: ranking data, or null for none. */
    void showStatus(int signal, String data);
}
