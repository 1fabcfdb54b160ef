package unnamed;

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
        Node href = findChildByNameIndex(41127);
        if (href != null)
        {
            urlFromChild = href.getText();
        }
        if (urlFromChild == null || urlFromChild.length() == 0)
        {
            urlFromChild = getAttributeValue(167);
        }
        return urlFromChild;
    }

    public final void runChildren()
    {
        String url = resolveTargetUrl();
        String title = getAttributeValue(108);

        ProgressDialog.getInstance().setLabel(title);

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
        if (url != null && url.startsWith("#"))
        {
            String frameId = url.substring(1);
            SwitchAction.setNamedState(context, frameId, true);
            return;
        }

        PageContext ctx = (PageContext)context;
        Uri uri = ctx.resolveUri(url);
        if (uri != null)
        {
            HttpRequest req = new HttpRequest(uri, ctx.m_browser);
            loader = new TypedKey(this, req, 1);
            ctx.m_browser.post(loader, 11);

            String title = getAttributeValue(108);
            ProgressDialog.getInstance().setLabel(title);
            PageEngine.getHost().setPageUrl(title);
        }
        else
        {
            DependencyResolver.sendAbort(getResolver());
        }
    }

    public final void onError(TypedKey loader1)
    {
        finishLoad();
        PageEngine.instance.refreshScheduler();
    }

    private void finishLoad()
    {
        PageContext ctx = (PageContext)context;
        PageEngine.reportError((Exception)null, (String)null);
        XFormsEvent doneEvent = Document.createGroup(25);
        dispatchEvent(doneEvent);
        if (doneEvent.prevented && ctx.pendingEvent != null)
        {
            ctx.dispatchPending(ctx.pendingEvent);
            ctx.pendingEvent = null;
        }
    }

    public final void onLoadStarted(TypedKey loader1)
    {
        PageEngine.instance.onLoadStarted(loader1);
    }

    public final void onResult(Object result, TypedKey loader1)
    {
        String replace = getAttributeValue(110);
        if (replace != null && "popup".equals(replace))
        {
            PageContext loadedCtx = (PageContext)result;
            PageContext origin = (PageContext)context;

            PopupContainer popup = (PopupContainer)origin.findItemInForm(loadedCtx, 32776);
            if (popup == null)
            {
                onError(loader1);
                return;
            }

            popup.setModal(true);
            PageEngine.getHost().refreshPopup();
            SwitchAction.setState(popup, true);
        }
        else
        {
            PageEngine.instance.loadInto(this, (PageContext)result, loader1.state);
        }
    }

    public final void onFinished()
    {
        PageEngine.getHost().finishLoading();
    }

    public final void handleEvent(XFormsEvent event)
    {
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
