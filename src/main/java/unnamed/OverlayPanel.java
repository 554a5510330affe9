/*
 * Runs the ranking, score-upload and payment screens on one shared set of text lines. openRank and
 * openUpload hand RANK_LIST or UPLOAD_SCORE to the ScreenListener; handleAction, given the same
 * code, sets up the screen and starts the ForumClient call, and showStatus applies result signals
 * to listMode or state. The draw methods read those fields each frame, scroll the lines with the
 * held key and act on the soft-key codes. Payment runs apart from this through selectedPay and
 * infoType.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Overlay for the ranking, upload and payment screens. Each draw method runs once per frame and
 * reacts to the key code held in ChessCanvas3.frameEvent, so any state it sets is shown on the next
 * frame.
 */
public final class OverlayPanel implements ResultCallback
{    
    // <constants>
    public static final int RANK_LIST = 60000;
    /**
     * With RANK_LIST these are request codes: requestAction sends them, and handleAction and
     * drawRankScreen switch on them.
     */
    public static final int UPLOAD_SCORE = 60001;

    
    /**
     * Stages of the upload screen, kept in state and changed only through setStatus.
     */
    private static final int IDLE = 0;
    private static final int BUSY = 1;
    private static final int RESULT_FAIL = 2;
    private static final int RESULT_SUCCESS = 3;

    /**
     * Values of listMode, which setRankData copies from its dataType. Only values above
     * MODE_FETCHING show the soft keys.
     */
    private static final int MODE_FETCHING = 1;
    private static final int MODE_RANK_ROWS = 2;
    private static final int MODE_TEXT = 3;    
    // </constants>

    // <fields>
    private ScreenListener callback;
    /**
     * Receives this panel as its callback and performs the fetch, upload, profile and board calls
     * made below.
     */
    public ForumClient canvas = null;
    private String message;
    /**
     * Rank rows from setRankData and wrapped text from wrapText both replace lines and reset
     * scrollOffset, so the screen shows whichever ran last.
     */
    private String[] lines;
    /**
     * Element 0 is the line count and element i + 1 the length of line i, as wrapText reads it.
     */
    private byte[] lineLengths;
    private int scrollOffset;

    private int state;
    private int points;
    private int listMode;
    private int subMode;

    /**
     * Static, so every OverlayPanel shares one pay choice, 0 or 1.
     */
    private static int selectedPay;

    private String popupText;
    private byte[] popupLineLengths;
    public boolean popupVisible;

    /**
     * Marquee text x; 240 starts it at the right screen edge.
     */
    private int tickerX;
    
    /**
     * Stage of drawPayResult: 0, 1 or 3.
     */
    private int infoType;
    // </fields>    
    
    public OverlayPanel(MIDlet midlet, Display display,
                        Displayable parent,
                        int x, int y, int w, int h, int reserved1, int reserved2,
                        ScreenListener listener)
    {
        message = "";
        lines = null;
        lineLengths = null;
        scrollOffset = 0;
        state = IDLE;
        points = 0;
        listMode = 0;
        subMode = 0;
        
        popupText = "";
        popupVisible = false;
        
        tickerX = 240;
        
        infoType = 0;
        
        // -6 and -7 are the soft-key codes the screens below react to, and 240 by 320 the screen
        // size used in every layout here.
        this.canvas = new ForumClient(midlet, display, parent, -6, -7, 240, 320, this, 29, 64, message);
        callback = listener;
    }

    public final void openRank(int listId)
    {
        ChessCanvas3.stopMusic();
        
        // subMode 0 makes the ranking screen's -7 key open the rank zone.
        subMode = 0;
        callback.requestAction(RANK_LIST);
    }
    
    public final void openUpload(int score)
    {
        points = score;
        callback.requestAction(UPLOAD_SCORE);
    }
    
    public final void onPayOption(int infoType)
    {
        ChessCanvas3.stopMusic();
        
        // The infoType argument hides the field; openBoard runs for any value, but only 0 and 1
        // also call the listener.
        canvas.openBoard();
        
        if (infoType == 0)
        {
            callback.openRankZone();
        }
        if (infoType == 1)
        {
            callback.openMyRank();
        }
        
    }
    
    public final void setBusy(boolean busy)
    {
        callback.setActive(busy);
    }
    
    // Handles result notifications (2/3/4)
    public final void showStatus(int signal, String data)
    {
        // Signal 2 ends an upload in RESULT_SUCCESS with data as its text; 3 delivers ranking
        // rows, where null or the literal text "null" shows a fixed message instead; 4 asks the
        // listener for the rank list. Other signals do nothing.
        switch (signal)
        {
            case 2: setStatus(RESULT_SUCCESS, data);
                    break;
                    
            case 3: if (data != null && !data.equals("null"))
                    {
                        setRankData(MODE_RANK_ROWS, data);
                        return;
                    }
                    setRankData(MODE_TEXT, "\u65E0\u6392\u884C\u699C\u6570\u636E");
                    return;
                    
            case 4: callback.openRankList();
                    break;
        }
    }
    
    // Prepares the data for the requested screen
    public final void handleAction(int requestType)
    {
        switch (requestType)
        {
            case RANK_LIST:      
                            // Setting MODE_FETCHING first means the next frame already shows the
                            // fetching text and calls checkTimeout.
                            setRankData(MODE_FETCHING, "");
                            canvas.fetchRanking();
                            break;
                        
            case UPLOAD_SCORE:  
                            // points was set by openUpload before this request code was sent.
                            setStatus(IDLE, "\u5F53\u524D\u79EF\u5206\u4E3A\uFF1A" + points + "\uFF0C\u5F3A\u70C8\u63A8\u8350\u60A8\u514D\u8D39\u4E0A\u4F20\u79EF\u5206\uFF0C\u8054\u7F51\u6311\u6218\u5176\u4ED6\u73A9\u5BB6\uFF01");
        }
    }
    
    // <rendering>
    // Draws the ranking screen or the score upload screen.
    public final void drawRankScreen(int mode, Graphics g)
    {
        // mode is a request code, not a listMode value.
        switch (mode)
        {
            case RANK_LIST: 
              {
                
                // Every screen draws its title at y 16 and a divider at y 50, leaving the area
                // from y 55 for content.
                callback.beginDraw();                

                g.setColor(0xFF0000); 
                ChessCanvas.drawEdgedText("积分排行榜", 120, 16, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                g.setColor(0xFFFFFF);
                g.drawLine(0, 50, 240, 50);
                g.setColor(0xFFFFFF); // WHITE

                switch (listMode)
                {
                    case MODE_TEXT:
                            drawScrollList(120, 55, 230, 265, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                            break;

                    case MODE_FETCHING:
                            ChessCanvas.drawEdgedText("正在获取积分...", 120, 55, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
            
                            // checkTimeout runs once per frame for as long as the fetch is
                            // pending.
                            this.canvas.checkTimeout();
                            break;
                    case MODE_RANK_ROWS:
                            if (lines.length > 0)
                            {
                                int scrollW = 230;
                                int scrollY = 55;
                                int lineY;

                                final int visibleLines = 10;
                                
                                int keyCode = ChessCanvas3.heldKey;
                                switch (keyCode)
                                {
                                    case -2:
                                    case 56:
                                        // Down keys move only while a row lies below the ten
                                        // shown, so the last page stays full: 14 rows allow
                                        // offsets 0 to 4.
                                        if (scrollOffset + visibleLines < lines.length)
                                        {
                                            scrollOffset = ChessCanvas3.wrapIncrement(scrollOffset, lines.length, false);
                                        }
                                        break;

                                    case -1:
                                    case 50:
                                        if (scrollOffset > 0)
                                        {
                                            scrollOffset = ChessCanvas3.wrapDecrement(scrollOffset, lines.length, false);
                                        }
                                        break;
                                }
                                
                                
                                // The column header sits at y 55, so rows start at 75, 20 px
                                // apart; ten rows end at 255.
                                lineY = scrollY + 20;
        
                                // The scrollbar appears only past ten rows; its thumb scales 212
                                // px by the row count: 20 rows at offset 5 give y 75 + 53 = 128
                                // and height 106.
                                if (visibleLines < lines.length)
                                {
                                    ChessCanvas3.graphics.setColor(9546);
                                    ChessCanvas3.graphics.drawRect(230, 75, 2, scrollW - 18);
                                    ChessCanvas3.graphics.setColor(745597);
                                    ChessCanvas3.graphics.fillRect(231, 75, 1, scrollW - 18);
                                    ChessCanvas3.graphics.setColor(4848122);
                                    ChessCanvas3.graphics.fillRect(231, 75 + scrollOffset * (scrollW - 18) / lines.length, 1, visibleLines * (scrollW - 18) / lines.length);
                                }
                                
                                ChessCanvas3.graphics.setColor(0xFFFFFF); // WHITE
                                ChessCanvas.drawEdgedText("排名", 20, 55, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                                ChessCanvas.drawEdgedText("分数", 105, 55, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0xFFFFFF);
                                ChessCanvas.drawEdgedText("QQ昵称", 135, 55, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xFFFFFF);
                                int visMax = scrollOffset + visibleLines;
                                
                                for (int i = scrollOffset; i < visMax && i < lines.length; i++)
                                {
                                    int start = 0;
                                    int divPos = -1;
                                    int ln = i;
                                    
                                    // A row is score|nick and its number comes from its index:
                                    // "1200|abc" at index 0 draws 1, 1200 and abc in three
                                    // columns. A row with no "|" or starting with one is drawn
                                    // whole as "n.row", e.g. "xyz" at index 2 as 3.xyz.
                                    if ((divPos = lines[ln].indexOf("|")) <= 0)
                                    {
                                        ChessCanvas.drawEdgedText("" + (ln + 1) + "." + lines[ln].substring(start, lines[ln].length()), 10, lineY, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xFFFFFF);
                                    }
                                    else if (divPos > 0)
                                    {
                                        String rank = "" + (ln + 1);
                                        String score = lines[ln].substring(0, divPos);
                                        String nick = lines[ln].substring(divPos + 1, lines[ln].length());
                                        
                                        ChessCanvas.drawEdgedText(rank, 20, lineY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                                        ChessCanvas.drawEdgedText(score, 105, lineY, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0xFFFFFF);
                                        ChessCanvas.drawEdgedText(nick, 135, lineY, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xFFFFFF);
                                    }                            
            
                                    lineY += 20;
                                }
                            } 
                            else
                            {
                                ChessCanvas.drawEdgedText("无积分数据", 120, 55, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                            }
            
                            break;
                }
                // Soft keys and their actions appear only once rows or a message have arrived, not
                // while fetching or before any request.
                if (listMode > MODE_FETCHING)
                {
                    callback.setLeftSoftKey("挑战专区"); // 挑战专区
                    callback.setRightSoftKey("返回"); // 返回

                    switch (ChessCanvas3.frameEvent)
                    {
                        // subMode 0, as openRank sets it, opens the rank zone and subMode 1 opens
                        // my rank; -6 opens the profile.
                        case -7:
                            if (subMode == 0)
                            {
                                callback.openRankZone();
                            }
                            else if (subMode == 1)
                            {
                                callback.openMyRank();
                            }
                            
                            break;

                        case -6: 
                            this.canvas.openProfile();
                            break;
                    }

                }
            }
            break;

            case UPLOAD_SCORE: drawUploadScreen(g);
                         break;
        }
    }
    
    private void drawUploadScreen(Graphics g)
    {
        callback.beginDraw();        

        g.setColor(0xFFFFFF);
        ChessCanvas.drawEdgedText("上传积分", 120, 16, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
        g.setColor(0xFFFFFF);
        g.drawLine(0, 50, 240, 50);
        
        g.setColor(0xFFFFFF);
        ChessCanvas2.inputReady = false;
        switch (state)
        {
            case IDLE: 
                drawScrollList(120, 55, 230, 265, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                
                
                callback.setLeftSoftKey("上传"); // "\u4E0A\u4F20"
                callback.setRightSoftKey("取消"); // "\u53D6\u6D88"
                
                // -7 refreshes the user and stores canvas.qqForum's user info; -6 or -5 start the
                // upload, first calling getOppUserInfoRemote when the user info has status 1.
                switch (ChessCanvas3.frameEvent)
                {
                    case -7: 
                            callback.refreshUser();
                            this.canvas.userInfo = this.canvas.qqForum.getUserInfo();
                            break;
                    
                    case -6:     
                    case -5:
                            if (this.canvas.qqForum.getUserInfo() != null && this.canvas.qqForum.getUserInfo().status == 1)
                            {
                                this.canvas.qqForum.getOppUserInfoRemote(this.canvas);
                            }
                            setStatus(BUSY, "\u6B63\u5728\u4E0A\u4F20...");
                            this.canvas.uploadScore(points,"");
                            break;
                }

                break;

            case BUSY: 
                ChessCanvas.drawEdgedText("正在上传...", 120, 55, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                // The first BUSY frame already moves to RESULT_FAIL with its failure text, so only
                // a showStatus(2) arriving later replaces it with RESULT_SUCCESS.
                setStatus(RESULT_FAIL, "积分上传失败！");
                break;

            case RESULT_FAIL: 
                drawScrollList(120, 55, 230, 265, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                
                callback.setLeftSoftKey("重新上传"); // "\u91CD\u65B0\u4E0A\u4F20"
                callback.setRightSoftKey("取消上传"); // "\u53D6\u6D88\u4E0A\u4F20"
                
                switch (ChessCanvas3.frameEvent)
                {
                    case -7: 
                            callback.refreshUser();
                            this.canvas.userInfo = this.canvas.qqForum.getUserInfo();
                            break;
                    
                    // Only -6 retries here, with an empty text; BUSY keeps lines unchanged anyway.
                    case -6:
                            if (this.canvas.qqForum.getUserInfo() != null && this.canvas.qqForum.getUserInfo().status == 1)
                            {
                                this.canvas.qqForum.getOppUserInfoRemote(this.canvas);
                            }
                            setStatus(BUSY, "");
                            this.canvas.uploadScore(points ,"");
                            break;
                }
                break;
            case RESULT_SUCCESS:

                drawScrollList(120, 55, 230, 265, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);

                callback.setLeftSoftKey("更多挑战"); // 更多挑战
                callback.setRightSoftKey("返回游戏"); // "\u8FD4\u56DE\u6E38\u620F"
                switch (ChessCanvas3.frameEvent)
                {
                    // After success, -7 refreshes the user as in IDLE and -6 opens the profile.
                    case -7:  
                                callback.refreshUser();
                                this.canvas.userInfo = this.canvas.qqForum.getUserInfo();
                                break;
                            
                    case -6:
                                this.canvas.openProfile();
                                break;
                            
                }
                break;
        }
    }
    
    public final int getSelectedPay()
    {
        return selectedPay;
    }
    // </rendering>
    
    // <field_bind>
    private void setStatus(int status, String text)
    {
        // Each state but BUSY wraps text into lines and resets scrolling; BUSY keeps the previous
        // lines, since its frame draws a fixed text instead.
        state = status;
        
        switch (state)
        {
            case IDLE: 
            case RESULT_FAIL: 
            case RESULT_SUCCESS:
                   wrapText(text, 230, 6);
                   break;
            case BUSY: return;            
        }
    }
    
    private void setRankData(int dataType, String data)
    {
        switch (dataType)
        {
            // Rows are data split on the "|#|" separator, e.g. "900|a|#|850|b" gives two rows.
            case MODE_RANK_ROWS: String s = "|#|";
                    lines = TextLines.splitString(data, s);
                    scrollOffset = 0;
                    break;
                    
            case MODE_TEXT: wrapText(data, 230, 6);
                    break;
        }
        
        // MODE_FETCHING leaves lines untouched; only listMode changes, and that keeps
        // drawRankScreen from reading them.
        listMode = dataType;
    }
    // </field_bind>
    
    // <text_layout>
    private void wrapText(String text, int w, int h)
    {
        // Line i starts where the lengths of the lines before it add up and takes lineLengths[i +
        // 1] characters; the last line runs to the text's end. Example: 25 characters with {3, 10,
        // 8, 7} give 0-10, 10-18 and 18-25.
        lineLengths = TextLines.splitByWidth(text, 230, 6);
        scrollOffset = 0;
        int lineStart = 0;
        int i = 0;
        
        // The array is sized while i is still 0, so by the line count in lineLengths[0].
        for (lines = new String[lineLengths[i]], i = 0; i < lineLengths[0]; i++)
        {
            int cutPos;

            lineStart = i != 0 ? (lineStart += lineLengths[i]) : 0;
            cutPos = i + 1 < lineLengths[0] ? lineStart + lineLengths[i + 1] : text.length();

            if (cutPos >= text.length()) {
                cutPos = text.length();
            }

            lines[i] = text.substring(lineStart, cutPos);
        }
    }
    
    // Draws the wrapped lines from y = 55 with a scrollbar at x = w; up/down keys scroll.
    private void drawScrollList(int x, int y, int w, int h, int anchor, int color1, int color2)
    {
        // With h 265, 265 / 20 = 13 lines fit.
        final int visibleLines = h / 20;
        int lineY;
        
       
        int keyCode = ChessCanvas3.heldKey;
        switch (keyCode)
        {
            case -2: 
            case 56: 
                if (scrollOffset + visibleLines < lines.length)
                {
                    scrollOffset = ChessCanvas3.wrapIncrement(scrollOffset, lines.length, false);
                }
                break;
                
            case -1:     
            case 50: 
                if (scrollOffset > 0)
                {
                    scrollOffset = ChessCanvas3.wrapDecrement(scrollOffset, lines.length, false);
                }
                break;
        }
                                      
        int sbX = w;
        int sbY = 55;
        int sbLength = h;
        int lineHeight = 20;

        lineY = 55;

        // The thumb scales h by the line count: 20 lines at offset 7 give y 55 + 92 = 147 and
        // height 13 * 265 / 20 = 172.
        if (visibleLines < lines.length)
        {
            ChessCanvas3.graphics.setColor(9546);
            ChessCanvas3.graphics.drawRect(sbX, sbY, 2, sbLength);
            
            ChessCanvas3.graphics.setColor(745597);
            ChessCanvas3.graphics.fillRect(sbX + 1, sbY, 1, sbLength);
            
            ChessCanvas3.graphics.setColor(4848122);
            ChessCanvas3.graphics.fillRect(sbX + 1, sbY + scrollOffset * sbLength / lines.length,
                                  1, visibleLines * sbLength / lines.length);
        }

        ChessCanvas3.graphics.setColor(0xFFFFFF);
        int visMax = scrollOffset + visibleLines;

        for (int i = scrollOffset; i < visMax && i < lines.length; i++)
        {   
            ChessCanvas.drawEdgedText(lines[i], x, lineY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
            lineY += lineHeight;
        }
    }
    
    public final void drawPopup(Graphics g)
    {
        // -7 hides the popup on the frame it arrives, before anything is drawn.
        if (ChessCanvas3.frameEvent == -7)
        {
            popupLineLengths = null;
            popupVisible = false;
        }
        
        if (!popupVisible)
        {
            return;
        }
        
        callback.beginDraw();
        g.setColor(0xFFFFFF); // WHITE

        // popupLineLengths uses the wrapText layout and must be set whenever popupVisible is true
        // and popupText is not empty.
        if (popupText.length() > 0)
        {
            int lineCount = popupLineLengths[0];
            // Centers the block: 3 lines of 20 px less a 2 px trailing gap give (320 - 58) / 2 =
            // 131.
            int lineY = (320 - (lineCount * 20 - 2)) / 2;
            
            if (popupLineLengths[0] == 1)
            {
                ChessCanvas.drawEdgedText(popupText, 120, lineY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                return;
            }
            else
            {
                int startIdx = 0;
                int endIdx = 0;
                for (int i = 0; i < popupLineLengths[0]; i++)
                {
                    startIdx = i != 0 ? (startIdx += popupLineLengths[i]) : 0;

                    endIdx = i + 1 < popupLineLengths[0] ? startIdx + popupLineLengths[i + 1] : popupText.length();

                    if (endIdx >= popupText.length())
                    {
                        endIdx = popupText.length();
                    }

                    ChessCanvas.drawEdgedText(popupText.substring(startIdx, endIdx), 120, lineY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                    lineY += 20;
                }
            }
        }
    }
    
    public final void drawMarquee(String hintText, int x, int y, int w, int h)
    {
        final int MARQUEE_MASK_HEIGHT = 30; // 跑马灯背景遮罩高度
        final int MARQUEE_SPEED = 3; // 跑马灯滚动速度（像素）
        final int MARQUEE_Y_OFFSET = 6; // 文本垂直偏移

        // 绘制半透明遮罩
        ChessCanvas.drawTiledImage(0, 0, 240, MARQUEE_MASK_HEIGHT, 0, 150);
        // The clip keeps the moving text inside the 30 px band; it is reset to the full 240 by 320
        // screen after drawing.
        ChessCanvas3.graphics.setClip(0, 0, 240, MARQUEE_MASK_HEIGHT);

        // 绘制跑马灯文本
        ChessCanvas3.graphics.setColor(0xFFFFFF);
        ChessCanvas3.graphics.drawString(hintText, tickerX, MARQUEE_Y_OFFSET, Graphics.TOP | Graphics.LEFT);
        ChessCanvas3.graphics.setClip(0, 0, 240, 320);

        // 更新位置，移出左边后回到右侧
        tickerX = tickerX - MARQUEE_SPEED;
        // At 3 px per call, a 90 px wide text leaves the left edge and restarts at 240 after 111
        // calls.
        if (tickerX < -ChessCanvas3.font.stringWidth(hintText))
        {
            tickerX = 240;
        }
    }
    
    public final void setInfoText(int type, String text)
    {
        // infoType picks the drawPayResult branch; the text becomes the shared lines.
        infoType = type;
        wrapText(text, 230, 6);
    }
    
    public final void drawPayResult(Graphics canvas)
    {
        // Here canvas is the Graphics argument, which hides the ForumClient field of that name.
        callback.beginDraw();        

        canvas.setColor(0xFF0000); // 支付界面
        ChessCanvas.drawEdgedText("Q币支付", 120, 16, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
        canvas.setColor(0xFFFFFF);
        canvas.drawLine(0, 50, 240, 50);
        
        canvas.setColor(0xFFFFFF);
        // States 0 and 1 last one frame each: 0 draws its text and moves to 1, and 1 moves to 3
        // with a failure text that stays until -7 returns to the game. Other values draw only the
        // title.
        switch (infoType)
        {
            case 0: 
                drawScrollList(120, 55, 230, 265, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                setInfoText(1, "Q币支付中...");
                break;

            case 1: 
                drawScrollList(120, 55, 230, 265, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                setInfoText(3, "Q币支付失败。");
                break;

            case 3:

                drawScrollList(120, 55, 230, 265, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
                                
                callback.setRightSoftKey("返回");  // "\u8FD4\u56DE"

                switch (ChessCanvas3.frameEvent)
                {
                    case -7:
                              callback.goBackToGame();
                              break;
                }
                
                break;
        }
    }
    
    public final void drawPaySelect(Graphics g) {
        callback.beginDraw();

        g.setColor(0x0000FF);
        // Option 0 highlights the band at y 132 and option 1 the one at y 160, each 28 px tall
        // behind the labels at 137 and 165.
        g.fillRect(0, selectedPay == 0 ? 132 : 160, 240, 28);

        g.setColor(0xFFFFFF);
        ChessCanvas.drawEdgedText("短信支付", 120, 137, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
        ChessCanvas.drawEdgedText("Q币支付", 120, 165, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);

        callback.setLeftSoftKey("确定"); // "\u786E\u5B9A"
        callback.setRightSoftKey("返回"); // "\u8FD4\u56DE"

        switch (ChessCanvas3.frameEvent) {
            case -6: {
                // 确定支付
                if (selectedPay == 1) {
                    setInfoText(1, "正在支付...");
                }
                callback.selectPay(selectedPay);
            }
            break;

            case -7:
                callback.goBackToGame();
                break;

            // Any of these keys flips between the two options; 50, 52, 54 and 56 are the MIDP
            // codes of digit keys 2, 4, 6 and 8.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                // 切换支付方式选择
                selectedPay = selectedPay == 0 ? 1 : 0;
            }
            break;
        }
    }
}
