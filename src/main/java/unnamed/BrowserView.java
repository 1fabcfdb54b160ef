package unnamed;

import ralvenia.RalveniaBrowser;

/**
 * The browser's one Canvas. Paints the screen stack of the page, its soft-key
 * bar, the progress dialog while it runs and the error screen when it is up;
 * hands the keys to the soft keys and to the screen stack; and serves the
 * widgets as the text drawing host.
 */
public final class BrowserView extends KeyMapper
{
    /** Height of the soft-key bar at the bottom of the screen */
    private static final int SOFT_KEY_HEIGHT = 20;

    private RalveniaBrowser midlet;

    /** The page shown and its soft-key bar */
    private PageContext page = null;
    private SoftKeyPanel softKeys = null;

    private ErrorScreen errorScreen = new ErrorScreen();

    /** Nesting depth of beginUpdate/endUpdate; the page is not painted while above 0 */
    private int updateDepth = 0;

    /** Set while the current load is being canceled */
    public boolean canceled = false;

    /** Time of the last key event */
    public long lastTime = 0;

    /** The font text is drawn with */
    public BaseFont font = null;

    /** Cleared while an XForms event is dispatched */
    public boolean renderingEnabled = true;

    /** Cleared while the progress dialog covers the page */
    public boolean updating = true;

    public BrowserView(RalveniaBrowser midlet)
    {
        this.midlet = midlet;
    }

    public final void init()
    {
        setFullScreenMode(true);
        errorScreen.host = this;
        ProgressDialog.attach(this);
    }

    public final void exit()
    {
        midlet.exit();
    }

    public final String getAppProperty(String name)
    {
        return midlet.getAppProperty(name);
    }

    //--- Painting

    public final void paint(GraphicsWrapper g)
    {
        int width = getWidth();
        int height = getHeight();

        // The page's actions show and hide screens on the loader thread (Screen.push/remove, under the
        // lock of Screen): the stack is painted under the same lock
        synchronized (Screen.class)
        {
            // The page is skipped while an update batch is open, an XForms event is dispatched or
            // the progress dialog covers it. The bar, the dialog and the error screen still paint.
            if (updating && renderingEnabled && updateDepth == 0)
            {
                if (Screen.getActiveMenu() != null)
                {
                    Screen.paintStack(g);
                }
                else
                {
                    // With no screen on the stack, the whole page area is cleared to white.
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, width, height);
                }
            }
        }

        if (softKeys != null)
        {
            // The bar is painted after the stack, so it covers the bottom SOFT_KEY_HEIGHT pixels.
            g.setColor(0xFFFFFF);
            g.fillRect(0, height - SOFT_KEY_HEIGHT, width, SOFT_KEY_HEIGHT);
            softKeys.paint(g);
        }

        ProgressDialog progress;
        // The dialog is painted after the page and the bar; the error screen comes last and covers
        // everything.
        if ((progress = ProgressDialog.getInstance()).running)
        {
            progress.draw(g, false, false);
        }

        if (errorScreen.visible)
        {
            errorScreen.paintError(g, width, height);
        }
    }

    /** Requests a repaint */
    public final void refresh()
    {
        repaint();
    }

    public final synchronized void beginUpdate()
    {
        updateDepth++;
    }

    public final synchronized void endUpdate()
    {
        // An unmatched endUpdate clamps the depth at 0 rather than going negative, and every
        // return to 0 repaints.
        if (--updateDepth <= 0)
        {
            updateDepth = 0;
            refresh();
        }
    }

    //--- Keys

    public final void handleKeyPressed(int keyCode)
    {
        lastTime = System.currentTimeMillis();

        // While the error screen is up, any key exits and nothing else receives it.
        if (errorScreen.visible)
        {
            errorScreen.exitApp();
            return;
        }

        int key = toAction(keyCode);
        // The soft keys get the key first, then the screen stack. Only a star key that neither
        // took opens the log screen, and every key ends in a repaint.
        if ((softKeys == null || !softKeys.acceptsValue(key))
                && !Screen.handleStackKey(key) && key == KEY_STAR)
        {
            RalveniaBrowser.m_display.setCurrentScreen(RalveniaBrowser.logScreen);
        }
        refresh();
    }

    /** Held navigation keys repeat; other keys do not */
    public final void handleKeyRepeated(int keyCode)
    {
        int key;
        // toAction returns other keys unchanged, so only UP, DOWN, LEFT and RIGHT repeat. FIRE is
        // excluded, so a held select does not select again.
        if ((key = toAction(keyCode)) != keyCode && key != FIRE)
        {
            handleKeyPressed(keyCode);
        }
    }

    /**
     * The widgets take the navigation keys as game actions (UP, DOWN, LEFT,
     * RIGHT, FIRE) and every other key as its raw key code.
     */
    private int toAction(int keyCode)
    {
        int action;
        // Only negative key codes are mapped, so digit keys keep their raw code even where the
        // device gives them a game action.
        if (keyCode < 0 && ((action = getGameAction(keyCode)) == UP
                || action == DOWN || action == LEFT || action == RIGHT
                || action == FIRE))
        {
            return action;
        }
        return keyCode;
    }

    //--- Page and soft keys

    /**
     * Shows a newly loaded page: its soft-key bar, and its screen (element
     * 32800) as the only screen on the stack, sized to the area above the bar.
     */
    public final void attachPage(PageContext page)
    {
        this.page = page;
        // The old stack is emptied first, so the new screen is the only one.
        Screen.clearStack();
        page.getFormHandlerOrCreate().setListener(this);

        TreeNode root;
        Node screen;
        if ((root = page.findFirstElement()) != null
                && (screen = root.findChildByNameIndex(32800)) instanceof Screen)
        {
            ((Screen) screen).setBounds(0, 0, getWidth(), getHeight() - SOFT_KEY_HEIGHT);
            Screen.push((Screen) screen);
            ((Screen) screen).activate();
        }
    }

    /** The new page is shown: its load is over */
    public final void onPageChanged()
    {
        hideProgress();
    }

    /** Places the soft-key bar of the page at the bottom of the screen */
    public final void attach(SoftKeyPanel panel)
    {
        softKeys = panel;
        panel.layout(0, getHeight() - SOFT_KEY_HEIGHT, getWidth(), SOFT_KEY_HEIGHT);
    }

    /**
     * Puts the page's own soft keys (Cancel on the left, an empty right key)
     * on top of the bar while a load runs, or takes them off.
     */
    private void offerCancel(boolean offer)
    {
        // Without a page or a bar, nothing changes and nothing is repainted.
        if (page != null && softKeys != null)
        {
            if (offer)
            {
                softKeys.setItems(page.softKeys);
            }
            else
            {
                softKeys.removeItems(page.softKeys);
            }
            refresh();
        }
    }

    /** Moves the focus to the given control (setfocus) */
    public final void reset(FormElement target)
    {
        Widget widget;
        Screen screen;
        // Nothing happens unless target is a Widget for which findRootScreen finds a screen.
        if (target instanceof Widget
                && (screen = Screen.findRootScreen(widget = (Widget) target)) != null)
        {
            screen.clearHovered();
            Screen.attachToRoot(widget);
            Screen.setFocused(widget);
            refresh();
        }
    }

    //--- Progress, loading and errors

    /** Shows the progress dialog with the given label */
    public final void showMessage(String label)
    {
        ProgressDialog.getInstance().setLabel(label);
        showProgress();
    }

    /** Shows the progress dialog with its current label */
    public final void showProgress()
    {
        ProgressDialog progress;
        // A running dialog is not restarted and the cancel keys are not offered twice.
        if (!(progress = ProgressDialog.getInstance()).running)
        {
            progress.start();
            offerCancel(true);
        }
        refresh();
    }

    public final void hideProgress()
    {
        ProgressDialog.getInstance().stop();
        offerCancel(false);
    }

    /** A background task (an image load) begins: it can be canceled */
    public final void beginTask()
    {
        offerCancel(true);
    }

    public final void endTask()
    {
        offerCancel(false);
    }

    /** The current load is being canceled: it cannot be canceled again */
    public final void cancel()
    {
        offerCancel(false);
    }

    /** Runs a task (closing a connection) apart from the loader thread */
    public final void schedule(Runnable task)
    {
        // Each call starts a new thread and nothing waits for it.
        new Thread(task).start();
    }

    /** Shows the fatal error screen; any key then exits */
    public final void showDialog(int code, Object detail)
    {
        // Only the message for code is shown; detail is not used.
        errorScreen.errorMessage = ErrorMessages.getMessage(code);
        errorScreen.visible = true;
        refresh();
    }

    //--- Text

    public final BaseFont getFont(int size, int color)
    {
        return BaseFont.getFont(size, color);
    }

    public final void setTextMetrics(int size, int color)
    {
        font = getFont(size, color);
    }

    public final int drawString(GraphicsWrapper g, String s, int x, int y, int anchor, int color, int width)
    {
        // font starts null, so setTextMetrics must run before any text is drawn.
        return font.drawString(s, x, y, anchor, g, color, width);
    }

    /** Draws one character (the caret) with the current font; bitmap glyphs carry their own colour */
    public final void drawChar(GraphicsWrapper g, char c, int x, int y, int anchor, int color)
    {
        font.drawChar(c, x, y, anchor, g);
    }

    public static void applyColor(GraphicsWrapper g, int rgb)
    {
        g.setColor(rgb);
    }
}
