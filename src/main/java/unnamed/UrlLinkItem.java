package unnamed;

import java.io.IOException;

public final class UrlLinkItem extends ContainerNode
{
    public UrlLinkItem(Document owner, int tagId)
    {
        super(owner, tagId);
    }

    public final void readFrom(StreamTreeReader in)
    {
        // Adds the style sheet only when it is non-empty and a document exists; read errors are
        // ignored.
        try
        {
            StyleSheet css = new StyleSheet(in.in);
            Document document;
            if (css.size() > 0 && (document = this.document) != null)
            {
                document.addStyleSheet(css);
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Writes nothing, so no data is saved for this element.
     */
    public final void writeTo(Serializer s) throws IOException
    {
    }

    public final void publishState()
    {
        super.publishState();
        String url = getChildText(179);
        // A non-empty URL child is posted as a request to the engine. Any failure, including a
        // document that is not a page, is swallowed.
        if (url != null && url.length() > 0)
        {
            try
            {
                PageContext context = (PageContext)document;
                BrowserCallbacks operation = new BrowserCallbacks(context);
                PageEngine host = context.m_browser;
                Uri uri = context.createBinding(url);
                HttpRequest request = new HttpRequest(uri, host);
                host.post(new TypedKey(operation, request, 7), 11);
            }
            catch (Throwable t)
            {
            }
        }
    }
}
