/*
 * MIDlet entry point that creates the display holder and browser view on first start, then loads
 * the start page on a background thread so startApp returns at once. Shared state lives in static
 * fields that other classes reach through getMidlet and getBrowser. Later starts reuse the
 * existing view and restart the page engine. Pause stops the loader. Destroy or exit stop the
 * engine and clear the view and log screen, so the next start rebuilds them.
 */
package ralvenia;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import ralvenia.portability.Mobilet;

import unnamed.AppConfig;
import unnamed.BrowserView;
import unnamed.CameraCanvas;
import unnamed.ConstantPool;
import unnamed.DisplayHolder;
import unnamed.HttpConnector;
import unnamed.KeyMapper;
import unnamed.LogScreen;
import unnamed.PageEngine;
import unnamed.Screen;
import unnamed.StyleSheet;

public class RalveniaBrowser extends Mobilet implements Runnable {
    /**
     * Set in the constructor; getMidlet returns null until the MIDlet has been constructed.
     */
    private static RalveniaBrowser instance = null;

    public static RalveniaBrowser getMidlet(){
        return instance;
    }

    public static final String DEFAULT_URL_NAME = "default_url";
    public static DisplayHolder m_display;
    public static PageEngine m_browser = null;
    public static BrowserView m_view;

    public static LogScreen logScreen;

    public static String RUNNER_VERSION = null;

    public RalveniaBrowser() {
        instance = this;

        RUNNER_VERSION = getAppProperty("Ralvenia-Client-Version");
        AppConfig.loadAppProperties(this);
        StyleSheet.register(getClass());
    }

    public void startApp() throws MIDletStateChangeException {
        // The view is null on first start and after destroyApp has cleared it, so only in those
        // cases are the UI and the loader thread built.
        if (m_view == null || m_display == null) {
            m_display = DisplayHolder.create(this);
            m_view = new BrowserView(this);
            m_view.init();
            logScreen = new LogScreen(m_display, m_view, 101);
            m_display.setCurrentScreen(m_view);
            m_view.showMessage("Please wait");
            // initialize runs in run() on this thread, so a failure while loading cannot escape
            // startApp.
            new Thread(this).start();
        } else {
            // On resume a fresh holder is fetched and the existing view is shown again. The engine
            // restarts only if initialize got far enough to create it.
            m_display = DisplayHolder.create(this);
            m_display.setCurrentScreen(m_view);
            if (m_browser != null)
                m_browser.start();
        }
    }

    private void initialize() throws IOException {
        m_browser = new PageEngine(new ConstantPool());
        HttpConnector cm = new HttpConnector(getAppProperty("Ralvenia-Proxy-URL"),
                getAppProperty("Ralvenia-Secure-Proxy-URL"));
        m_browser.launch(cm, m_view);
        // The start URL comes from the descriptor property named by DEFAULT_URL_NAME, and it is
        // set before loadStartPage is called.
        m_browser.pageUrl = getAppProperty(DEFAULT_URL_NAME);
        Screen.setHandler(m_view);
        m_browser.loadStartPage();
    }

    public void pauseApp() {
        if (m_browser != null)
            m_browser.shutdownLoader();
        KeyMapper current;
        // A camera canvas that is on screen is stopped both here and in destroyApp.
        if ((current = DisplayHolder.create(this).getCurrentScreen()) instanceof CameraCanvas)
            ((CameraCanvas) current).stop();
    }

    public void destroyApp(boolean conditional)
            throws MIDletStateChangeException {

        KeyMapper current;
        if ((current = DisplayHolder.create(this).getCurrentScreen()) instanceof CameraCanvas) {
            ((CameraCanvas) current).stop();
        }

        if (m_browser != null) {
            m_browser.stop();
            m_browser = null;
        }

        m_view = null;
        logScreen = null;
    }

    public final void openUrl(String url) {
        try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the platform
            // can handle the URL, so the app exits. Any exception is swallowed and the browser
            // stays open.
            if (platformRequest(url)) {
                exit();
            }
        } catch (Exception e) {
            return;
        }
    }

    public static PageEngine getBrowser() {
        return m_browser;
    }

    public void run() {
        try {
            initialize();
        } catch (Throwable t) {
            t.printStackTrace();
            if (m_view != null)
                m_view.showDialog(3, null);
        }
    }

    public void exit() {

        try {
            // destroyApp runs first so the engine and view are released before notifyDestroyed
            // tells the platform the MIDlet has ended.
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }
}
