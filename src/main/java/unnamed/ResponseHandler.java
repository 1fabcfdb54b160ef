/*
 * Handles a response event on a page. If the page has a pending navigation action, that action
 * runs and is dropped. Otherwise an error code is read from the model of the element named
 * "error", and an error form or an authorization form is shown. For a 401 when a phone number is
 * stored, basic auth is set and a retry of the pending request is queued instead. loadForm loads a
 * popup form from a resource once per page, grafts it under the page's first element and merges
 * its style sheets.
 */
package unnamed;

import java.io.IOException;

public final class ResponseHandler
{

  //////////////////////////////////////////////////////////////////////////////
  // STATIC METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  public static void handleResponse(final XFormsEvent ev)
  {
    final Document context = ev.target.getDocument();
    if (context instanceof PageContext)
    {
      final PageContext pageContext = (PageContext) context;
      final NavigationItem nextAction = pageContext.pendingAction;
      if (nextAction != null)
      {
        nextAction.runChildren();
        pageContext.dropAction(nextAction);
        // Cleared after running so the same action cannot run twice on a later response.
        pageContext.pendingAction = null;
        return;
      }
    }
    final ContactsImporter submission = (ContactsImporter) context.getNamed("error");
    final Document model = submission.model;
    final XmlNode errorCode = model.getNamed("errorCode");
    final String errString = errorCode.getText();
    // An empty code falls back to 3; text such as "401" becomes 401, and text that is not a number
    // throws NumberFormatException.
    int resultCode = 3;
    if (errString != null && errString.length() > 0)
    {
      resultCode = Integer.valueOf(errorCode.getText());
    }
    showErrorForm((FormElement) ev.target, resultCode);
  }

  private static void showErrorForm(final FormElement responseItem, final int resultCode)
  {
    final PageContext context = (PageContext) responseItem.document;
    // Only a page that is still the engine's current document gets a form; responses for other
    // pages are ignored.
    if (PageEngine.instance.document == context)
    {
      final BrowserView host = PageEngine.getHost();
      if (context != null)
      {
        try
        {
          host.showMessage("Processing");
          PopupContainer panel = null;
          switch (resultCode)
          {
            case 401:
              final String msisdn = AppConfig.getPhoneNumber();
              if (msisdn != null)
              {
                String password = AppConfig.getPassword();
                if (password == null)
                {
                  // A missing password is sent as the empty string.
                  password = "";
                }
                PageEngine.session.setBasicAuth(msisdn, password);
                // The retry is queued on the engine rather than run inside this handler.
                PageEngine.instance.post(new Runnable()
                {
                public final void run()
                {
                  PageEngine.instance.retryPending();
                }

                }, 0);
                return;
              }
              // Without a stored phone number, a 401 falls through to the authorization form.
              panel = loadForm("/xml/authorizationForm.pxml", "x-ralvenia-authorizationForm", context, true);
              break;
            default:
              panel = loadForm("/xml/errorForm.pxml", "x-ralvenia-errorForm", context, true);
              break;
          }
          // A null panel, when the form failed to load, shows nothing; the finally block still
          // hides the progress indicator.
          if (panel instanceof PopupContainer)
          {
            panel.process(responseItem.getEngine(), new ViewState(), null, 2);
            Screen.invalidateStack();
            host.hideProgress();
            panel.activate();
            Screen.dispatchEvent();
          }
        } catch (OutOfMemoryError err)
        {
          host.showDialog(4, "Out of memory");
          return;
        } finally
        {
          host.hideProgress();
        }
        return;
      }
    }
  }

  public static PopupContainer loadForm(final String resource, final String typeString, final PageContext parent, final boolean processNow)
  {
    // Forms are looked up by name first, so a second call returns the already attached form and
    // skips both loading and processing, even when processNow is true.
    PopupContainer target = (PopupContainer) parent.getNamed(typeString);
    if (target == null)
    {
      PageContext temp = new PageContext(parent.factory);
      final StreamTreeReader reader = new StreamTreeReader();
      try
      {
        // The resource is parsed into a temporary document so its names resolve there; the form is
        // then moved under the parent's first element and re-owned with setDocument.
        reader.read(temp, parent.getClass().getResourceAsStream(resource));
        target = (PopupContainer) temp.getNamed(typeString);
        final FormElement parentFormElement = (FormElement) parent.findFirstElement();
        parentFormElement.attachChild(target);
        target.setDocument(parent);
        parent.addStyleSheets(temp.styleSheets);
        if (processNow)
        {
          final DependencyResolver modelItem = parent.getController();
          modelItem.dispatchEvent(Document.createGroup(20));
          final ViewState state = new ViewState();
          target.writeTo(state);
          target.process(modelItem, state, null, 4);
        }
      } catch (IOException ex)
      {
        // A read failure returns null, which callers must handle.
        target = null;
      }
    }
    return target;
  }

}
