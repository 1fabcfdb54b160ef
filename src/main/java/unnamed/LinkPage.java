/*
 * Follows a link. The target comes from a child element's text or child text 167, or, for a bound
 * link, from the enclosing form. A "#name" target only switches a named state, a "new" target goes
 * to the midlet, and any other target is posted as an HttpRequest. A loaded result replaces the
 * page or, for "popup", shows a popup found in it. Errors and onShow both end in finishLoad.
 */
package unnamed;

import ralvenia.RalveniaBrowser;

public final class LinkPage extends NavigationItem implements LoadListener, ScreenListener
{
    private TypedKey loader;

    public LinkPage(PageContext context)
    {
        super(context, 41109, 2);
    }

    private String resolveTargetUrl()
    {
        String urlFromChild = null;
        // The child with name index 41127 wins; a missing child or empty text falls back to child
        // text 167.
        Node href = findChildByNameIndex(41127);
        if (href != null)
        {
            urlFromChild = href.getText();
        }
        if (urlFromChild == null || urlFromChild.length() == 0)
        {
            urlFromChild = getChildText(167);
        }
        return urlFromChild;
    }

    public final void runChildren()
    {
        String url = resolveTargetUrl();
        String title = getChildText(108);

        ProgressDialog.getInstance().setLabel(title);

        // With no target and a binding, the enclosing form's value is processed, and any value
        // this item then holds is opened; the method returns either way. A link with both a target
        // and a binding does nothing.
        if (url == null && hasBinding())
        {
            FormElement form = findAncestorForm();
            if (form != null && form.value != null)
            {
                process(form, new ViewState(), null, 6);

                if (value != null)
                {
                    String val = getValue();
                    openUrl(val);
                }
            }
            return;
        }

        if (url != null && !hasBinding())
        {
            openUrl(url);
        }
    }

    private void openUrl(String url)
    {
        // A "#" target is a local state switch on the named frame, and no request is made.
        if (url != null && url.startsWith("#"))
        {
            String frameId = url.substring(1);
            SwitchAction.setNamedState(document, frameId, true);
            return;
        }

        PageContext ctx = (PageContext)document;
        Uri uri = ctx.createBinding(url);
        if (uri != null && "new".equals(getChildText(110)))
        {
            RalveniaBrowser.getMidlet().openUrl(uri.toString());
        }
        else if (uri != null)
        {
            HttpRequest req = new HttpRequest(uri, ctx.m_browser);
            // The request is wrapped with this object and posted to the browser, and the title is
            // shown while it loads.
            loader = new TypedKey(this, req, 1);
            ctx.m_browser.post(loader, 11);

            String title = getChildText(108);
            ProgressDialog.getInstance().setLabel(title);
            PageEngine.getHost().showMessage(title);
        }
        else
        {
            DependencyResolver.sendAbort(getEngine());
        }
    }

    public final void onError(TypedKey loader1)
    {
        finishLoad();
        PageEngine.instance.refreshScheduler();
    }

    /**
     * Clears any reported error, then dispatches event 25. If a handler prevented it and an action
     * is pending, that action runs once and is cleared.
     */
    private void finishLoad()
    {
        PageContext ctx = (PageContext)document;
        PageEngine.reportError((Exception)null, (String)null);
        XFormsEvent doneEvent = Document.createGroup(25);
        dispatchEvent(doneEvent);
        if (doneEvent.prevented && ctx.pendingAction != null)
        {
            ctx.pendingAction.performAction();
            ctx.pendingAction = null;
        }
    }

    public final void onLoadStarted(TypedKey loader1)
    {
        PageEngine.instance.onLoadStarted(loader1);
    }

    public final void onResult(Object result, TypedKey loader1)
    {
        String replace = getChildText(110);
        if (replace != null && "popup".equals(replace))
        {
            PageContext loadedCtx = (PageContext)result;
            PageContext origin = (PageContext)document;

            // The popup is looked up in the loaded context; if it is absent, the load is treated
            // as an error.
            PopupContainer popup = (PopupContainer)origin.findItemInForm(loadedCtx, 32776);
            if (popup == null)
            {
                onError(loader1);
                return;
            }

            popup.setModal(true);
            Screen.invalidateStack();
            PageEngine.getHost().hideProgress();
            SwitchAction.setState(popup, true);
        }
        else
        {
            PageEngine.instance.loadInto(this, (PageContext)result, loader1.state);
        }
    }

    public final void onFinished()
    {
        PageEngine.getHost().hideProgress();
    }

    public final void handleEvent(XFormsEvent event)
    {
        // Event 25, the one finishLoad dispatches, refreshes the view instead of reaching the
        // default handling.
        if (event.code == 25)
        {
            PageEngine.instance.refreshView();
        }
        else
        {
            super.handleEvent(event);
        }
    }

    public final void onShow()
    {
        finishLoad();
        PageEngine.instance.refreshScheduler();
    }

    public final void onLoad(PageContext ctx)
    {
        PageEngine.instance.onLoad(ctx);
    }
}
