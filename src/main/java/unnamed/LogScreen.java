/*
 * A scrollable on-screen log kept in a ring buffer of maxLines slots. println appends a line. Once
 * the buffer is full it drops the oldest line and counts the drop in firstLineNumber, so the
 * numbers shown stay stable. Keys move scrollPos and hScroll. FIRE sends the buffer on a
 * background thread through ResultSubmitter, and onSendFinished reports the outcome as another log
 * line.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class LogScreen extends KeyMapper
{

  // FIELDS
  private String[] lines;

  /**
   * head is the slot of the oldest line and tail the next free slot; size counts the lines between
   * them.
   */
  private int head;

  private int tail;

  private int size;

  /**
   * Number shown beside the line at head, which equals the count of lines dropped so far.
   */
  private int firstLineNumber;

  private FontWrapper font;

  private int visibleRows;

  private int scrollStep;

  private int hScrollStep;

  private int scrollPos;

  private int lastAction;

  private int hScroll;

  private int maxLines;

  private KeyMapper returnScreen;

  private DisplayHolder displayHolder;

  private Thread sendThread;

  /**
   * A log of at most maxLines - 1 lines in the device's default font, one
   * line or character per scroll step; any key but the scroll keys and FIRE
   * returns to returnScreen.
   */
  public LogScreen(DisplayHolder displayHolder, KeyMapper returnScreen, int maxLines)
  {
    this.displayHolder = displayHolder;
    this.returnScreen = returnScreen;
    this.maxLines = maxLines;
    this.lines = new String[maxLines];
    this.font = new FontWrapper(Font.getDefaultFont());
    this.visibleRows = this.getHeight() / this.font.getHeight();
    this.scrollStep = 1;
    this.hScrollStep = 1;
  }

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  public final void println(final String line)
  {
    this.lines[this.tail] = line;
    this.tail = ++this.tail % this.maxLines;
    ++this.size;
    // With maxLines 4, the fourth println wraps tail to 0, which equals head. head moves to 1,
    // size drops back to 3 and firstLineNumber becomes 1.
    if (this.head == this.tail)
    {
      this.head = ++this.head % this.maxLines;
      --this.size;
      ++this.firstLineNumber;
    }
    // Jumps the view to the newest lines: with 3 lines stored and 2 visible rows, scrollPos
    // becomes 1.
    this.scrollPos = Math.max(0, (this.tail - this.head + this.maxLines) % this.maxLines - this.visibleRows);
    if ( this.isShown() )
    {
      this.repaint();
    }
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // EVENT HANDLING  
  ////////////////////////////////////////////////////////////////////////////// 
  public final void handleKeyPressed(int keyCode)
  {
    this.lastAction = this.getGameAction(keyCode);
    this.run();
  }

  public final void handleKeyRepeated(int keyCode)
  {
    this.lastAction = this.getGameAction(keyCode);
    this.run();
  }

  public final void refresh()
  {
    // -1 makes run return early, with no scrolling and no repaint.
    this.lastAction = -1;
    this.run();
  }

  private void run()
  {
    if (this.lastAction == UP)
    {
      this.scrollPos -= this.scrollStep;
      if (this.scrollPos < 0)
      {
        this.scrollPos = 0;
      }
    } else if (this.lastAction == DOWN)
    {
      // Scrolling down only happens when there are more lines than rows, and it is clamped so the
      // last line stays on the bottom row.
      if (this.visibleRows < this.size)
      {
        this.scrollPos += this.scrollStep;
        if (this.size < this.scrollPos + this.visibleRows)
        {
          this.scrollPos = this.size - this.visibleRows;
        }
      }
    } else if (this.lastAction == LEFT)
    {
      if (this.hScroll > 0)
      {
        this.hScroll -= this.hScrollStep;
      }
    } else if (this.lastAction == RIGHT)
    {
      // No upper bound; once hScroll passes a line's length, paint shows only that line's number.
      this.hScroll += this.hScrollStep;
    } else if (this.lastAction == FIRE)
    {
      this.sendLogs();
    } else if (this.lastAction == -1)
    {
      return;
    }
    else
	{
      // Any other key, including one with no game action, leaves the log for returnScreen.
      this.displayHolder.setCurrentScreen(this.returnScreen);
    }
    if ( this.isShown() )
    {
      this.repaint();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // RENDERING  
  ////////////////////////////////////////////////////////////////////////////// 
  public final void paint(GraphicsWrapper g)
  {
    g.setFont(this.font);
    g.setColor(-16777216);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    // With size 10, scrollPos 7 and 5 visible rows, 3 lines are painted.
    int count = Math.min(this.size - this.scrollPos, this.visibleRows);
    int y = 0;
    g.setColor(-1);
    for (int i = 0; i < count; ++i)
    {
      // The index wraps through the ring starting at head.
      String s = this.lines[(this.head + this.scrollPos + i) % this.maxLines];
      StringBuffer str = new StringBuffer();
      str.append(this.firstLineNumber + this.scrollPos + i);
      str.append(" ");
      if (this.hScroll < s.length())
      {
        str.append(s.toCharArray(), this.hScroll, s.length() - this.hScroll);
      }
      g.drawString(str.toString(), 0, y, 20);
      y += this.font.getHeight();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // HELPER METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  private void sendLogs()
  {
    // Only one send runs at a time; pressing FIRE while a send is in progress only logs a notice.
    if (this.sendThread == null)
    {
      this.println(new StringBuffer().append("[SYSTEM] Sending logs to server: ").append(AppConfig.getServiceUrl()).toString());
      ResultSubmitter sender = new ResultSubmitter(this, this.lines);
      this.sendThread = new Thread(sender);
      this.sendThread.start();
    } else
    {
      this.println("[SYSTEM] Sending in progress...");
    }
    if ( this.isShown() )
    {
      this.repaint();
    }
  }

  public final synchronized void onSendFinished(final Throwable e)
  {
    // Clearing sendThread first means a second report for the same send is ignored and a new send
    // can start.
    if (this.sendThread != null)
    {
      this.sendThread = null;
      if (e != null)
      {
        this.println(new StringBuffer().append("[SYSTEM] Error sending data: ").append(e.getMessage()).toString());
      } else
      {
        this.println("[SYSTEM] Succesfully sent data to server!");
      }
      if ( this.isShown() )
      {
        this.repaint();
      }
    }
  }

}
