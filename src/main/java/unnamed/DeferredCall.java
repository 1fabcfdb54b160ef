package unnamed;

import java.util.TimerTask;

public final class DeferredCall extends TimerTask
{
    private PageEngine m_browser;
    private Object target;
    private int code;

    public DeferredCall(PageEngine m_browser, Object target, int code)
    {
        this.m_browser = m_browser;
        this.target = target;
        this.code = code;
    }

    public final void run()
    {
        m_browser.post(target, code);
        // After the single post, references are dropped so the finished task keeps nothing
        // reachable; code is set to -1.
        m_browser = null;
        target = null;
        code = -1;
    }
}
