/*
 * Load listener that shows a wait message when a request starts, and hides progress on error,
 * result or finish, through the host from PageEngine.getHost. handleResponse loads a document from
 * the response and moves its style sheets into the page context. It returns a fresh marker object
 * on success and null if loading throws.
 */
package unnamed;

public final class BrowserCallbacks implements LoadListener {
  public PageContext page;
  
  public BrowserCallbacks(PageContext context) {
    page = context;
  }

  public final void onLoadStarted(TypedKey request) {
    PageEngine.getHost().showMessage("Please wait");
  }

  public final void onError(TypedKey request) {
    PageEngine.getHost().hideProgress();
  }

  public final void onResult(Object result, TypedKey request) {
    PageEngine.getHost().hideProgress();
  }

  public final void onFinished() {
    PageEngine.getHost().hideProgress();
  }

  public final Object handleResponse(HttpRequest response) {
    try {
      Document doc = ContentLoader.loadDocument(response);
      if (doc != null) {
        page.addStyleSheets(doc.styleSheets);
        doc.clearStyleSheets();
      }
    } catch (Exception e) {
      return null;
    }
    
    return new Object();
  }
}
