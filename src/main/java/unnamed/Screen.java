/*
 * Keeps one static stack of widgets shared by every Screen: activation pushes a Screen,
 * deactivation removes it, and other widgets can be pushed too. paintStack paints the top widget
 * and hatches those beneath. After invalidation it hatches all of them; otherwise it hatches only
 * the one recorded by the last push. Keys go to an overlay first, then to the topmost Screen.
 * push, remove and clearStack share the class lock.
 */
package unnamed;

import java.util.Vector;

public class Screen extends ActivatableBox
{
    /**
     * getPreferredWidth and getPreferredHeight read this directly, so setHandler must be called
     * before they are used.
     */
    private static BrowserView host;

    private boolean suspended;

    private static Widget focused;
    private static Vector screenStack = new Vector();
    private static boolean stackDirty = false;
    private static Widget overlay;

    /**
     * The Screen that lay below the most recently pushed Screen; paintStack hatches it once and
     * then clears it.
     */
    private static Screen previousScreen = null;

    public Screen(PageContext context, int id)
    {
        this(context, id, 0, (short)2);
    }

    public Screen(PageContext context, int id, int type, short layoutMode)
    {
        super(context, id, type, layoutMode);
    }

    public static void setHandler(BrowserView handler)
    {
        host = handler;
    }

    public final void suspend()
    {
        suspended = true;
    }

    public void activate()
    {
        super.activate();
        push(this);
    }

    public void deactivate()
    {
        super.deactivate();
        remove(this);
    }

    public static void dispatchEvent()
    {
        if (host != null) host.refresh();
    }

    public final void reset()
    {
        clearHovered();
        selectedIndex = -1;
        setLaidOut(false);
    }

    public static int getPreferredWidth()
    {
        return host.getWidth();
    }

    public static int getPreferredHeight()
    {
        return host.getHeight();
    }

    public final boolean isCollapsed()
    {
        return true;
    }

    public static synchronized void push(Widget screen)
    {
        // Pushing a widget that is already on the stack moves it to the top instead of adding a
        // duplicate.
        int existingIdx = screenStack.indexOf(screen);
        if (existingIdx > -1)
        {
            screenStack.removeElementAt(existingIdx);
        }
        screenStack.addElement(screen);

        int stackSize = screenStack.size();
        if (screen instanceof Screen && stackSize > 1)
        {
            previousScreen = (Screen)screenStack.elementAt(stackSize - 2);
        }
    }

    public static synchronized void remove(Widget screen)
    {
        int idx = screenStack.indexOf(screen);
        // Index 0 is never removed, so the bottom widget stays. Any removal forces a full repaint
        // of the stack.
        if (idx > 0)
        {
            screenStack.removeElementAt(idx);
            stackDirty = true;
            previousScreen = null;
        }
    }

    public static void paintStack(GraphicsWrapper g)
    {
        int stackSize = screenStack.size();
        Widget topScreen = null;

        // After invalidation, each widget below the top is painted and then hatched, back to
        // front; the top is painted last and not hatched.
        if (stackDirty)
        {
            stackDirty = false;

            int i;
            for (i = 0; i < stackSize - 1; i++)
            {
                Widget bg = (Widget)screenStack.elementAt(i);
                bg.paint(g);
                paintScreen(bg, g);
            }

            topScreen = (Widget)screenStack.elementAt(i);
            topScreen.paint(g);
            return;
        }

        if (stackSize > 0)
        {
            // Otherwise only the newly covered screen is hatched, over what is already drawn, once
            // per push.
            if (previousScreen != null)
            {
                paintScreen(previousScreen, g);
                previousScreen = null;
            }

            topScreen = (Widget)screenStack.elementAt(stackSize - 1);
            topScreen.paint(g);
        }
    }

    private static void paintScreen(Widget screen, GraphicsWrapper g)
    {
        paintWithOffset(screen, g);
    }

    private static void paintWithOffset(Widget screen, GraphicsWrapper g)
    {
        int w = screen.width;
        int h = screen.height;
        int x = screen.x;
        int y = screen.y;

        if (screen instanceof PopupContainer)
        {
            PopupContainer ps = (PopupContainer)screen;
            x += ps.offsetX;
            y += ps.offsetY;
        }

        drawFrame(g, x, y, w, h);
    }

    /**
     * Saves and restores colour and clip around two passes of lines spaced 2 pixels apart. With
     * x=y=0 and a 4 by 4 area, the first loop draws (0,4)-(4,0) and (0,2)-(2,0). The second draws
     * (0,4)-(4,0) and (2,4)-(4,2), so together they cover the top-left and bottom-right halves.
     */
    public static void drawFrame(GraphicsWrapper g, int x, int y, int w, int h)
    {
        int oldColor = g.getColor();
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        g.setColor(0x000000);
        g.setClip(x, y, w, h);

        // Square the area to its larger side so the hatching covers the clip
        if (w > h)
        {
            h = w;
        }
        else
        {
            w = h;
        }

        // Diagonal hatching, every second line, from both halves of the square
        int sx = x;
        int sy = y + h;
        int ex = x + w;
        int ey = y;

        while (ey < sy)
        {
            g.drawLine(sx, sy, ex, ey);
            sy -= 2;
            ex -= 2;
        }

        int endY = y + h;
        int endX = x + w;

        while (ey < endY)
        {
            g.drawLine(sx, endY, endX, ey);
            ey += 2;
            sx += 2;
        }

        g.setColor(oldColor);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public static boolean handleStackKey(int key)
    {
        boolean consumed = false;
        if (overlay != null)
        {
            // The overlay gets each key first; only an unconsumed key reaches the top Screen.
            consumed = overlay.acceptsValue(key);
        }
        if (!consumed && getActiveMenu() != null)
        {
            consumed = getActiveMenu().acceptsValue(key);
        }
        return consumed;
    }

    /**
     * Scans from the top down, skipping widgets that are not Screens, and returns null when none
     * is found.
     */
    public static ActivatableBox getActiveMenu()
    {
        int stackSize = screenStack.size();
        Widget topScreen = null;
        while (--stackSize >= 0)
        {
            topScreen = (Widget)screenStack.elementAt(stackSize);
            if (topScreen instanceof Screen)
            {
                return (ActivatableBox)topScreen;
            }
        }
        return null;
    }

    public static void clearStack()
    {
        // Uses the same class lock as the static synchronized push and remove.
        synchronized (Screen.class)
        {
            screenStack.setSize(0);
            focused = null;
            overlay = null;
        }
    }

    public static void setOverlay(Widget screen)
    {
        overlay = screen;
    }

    public static void invalidateStack()
    {
        stackDirty = true;
    }

    public static void closeActive()
    {
        Screen top = (Screen)getActiveMenu();
        top.clearHovered();
    }

    /**
     * Walks up from widget, making each node the selected child of its parent, which must be a Box
     * below the Screen. It hovers widget only if a Screen is reached.
     */
    public static void attachToRoot(Widget widget)
    {
        Widget child = widget;
        Node parent = widget.getTail();

        while (!(parent instanceof Screen))
        {
            ((Box)parent).selectChild(child);
            child = (Widget)parent;

            parent = parent.getTail();
            if (parent == null) return;
        }

        ((Screen)parent).selectChild(child);
        widget.setHovered();
    }

    /**
     * Returns the nearest Screen ancestor. If a tail further up is null, the loop breaks and null
     * is returned.
     */
    public static Screen findRootScreen(Widget widget)
    {
        Node parent = widget.getTail();
        while (!(parent instanceof Screen))
        {
            parent = parent.getTail();
            if (parent == null) break;
        }
        return (Screen)parent;
    }

    public final void buildChildren()
    {
        super.buildChildren();

        String attr = getChildText(107);
        if (attr != null)
        {
            PageContext ctx = (PageContext)document;
            // Any text for child 107, even empty, flags the page context.
            ctx.flagged = true;
        }
    }

    public static void setFocused(Widget widget)
    {
        focused = widget;
    }

    public static Widget getFocused()
    {
        return focused;
    }

    public final void sizeVertical(int parentWidth, int parentHeight)
    {
        // A suspended screen is 4 pixels narrower and shifted 2 pixels right, leaving a 2-pixel
        // margin on each side; height and y are unchanged.
        if (suspended)
        {
            parentWidth -= 4;
            parentHeight += 0;
        }
        super.sizeVertical(parentWidth, parentHeight);
    }

    public final void placeVertical(int x, int y)
    {
        if (suspended)
        {
            x += 2;
            y += 0;
        }
        super.placeVertical(x, y);
    }
}
