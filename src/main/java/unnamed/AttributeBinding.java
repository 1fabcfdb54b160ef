/*
 * Connects an element to the event stream of another node. bind reads an event name, an observed
 * node id and a target id from the element's children, resolves the ids through the document's
 * name index, and registers itself as a listener on the observed node. Each event delivered to
 * visit is forwarded to the target if the target is a Visitor, optionally filtered by event
 * source. unbind removes the listener using the event type and phase flag that bind stored, so
 * bind has to run first.
 */
package unnamed;

public final class AttributeBinding implements Visitor
{
    private Node element = null;
    private Node target;
    private Node observed;
    private String eventType;
    private boolean capture;
    public AttributeBinding()
    {
        target = null;
        observed = null;
        eventType = null;
        capture = false;
    }

    public final void bind(Node boundElement)
    {
        element = boundElement;
        eventType = element.getChildText(65845);
        String observedId = element.getChildText(65851);
        String targetId = element.getChildText(65852);
        // A leading "#" is stripped, so "#x" and "x" resolve to the same named node.
        if(observedId != null && observedId.startsWith("#"))
            observedId = observedId.substring(1);
        // With no target id, the element itself is the target and its parent is observed by
        // default. With a target id, the element itself is observed by default.
        if(targetId == null)
        {
            target = element;
            if(observedId == null)
                observed = element.getTail();
            else
                observed = element.getDocument().getNamed(observedId);
        } else
        {
            if(targetId.startsWith("#"))
                targetId = targetId.substring(1);
            target = element.getDocument().getNamed(targetId);
            if(observedId == null)
                observed = element;
            else
                observed = element.getDocument().getNamed(observedId);
        }
        String phase = element.getChildText(65853);
        // Only the exact text "capture" selects capture registration; any other or missing value
        // leaves capture false.
        if("capture".equals(phase))
            capture = true;
        if(observed != null)
            observed.addEventListener(eventType, this, capture);
    }

    public final void unbind()
    {
        if(observed != null)
            observed.removeEventListener(eventType, this, capture);
    }

    public final void visit(XFormsEvent event)
    {
        String sourceId;
        // When a source id is given, events whose target is not that named node are ignored.
        if((sourceId = element.getChildText(65702)) != null)
        {
            TreeNode actionElement = element.getDocument().getNamed(sourceId);
            if(actionElement != event.target)
                return;
        }
        if(target instanceof Visitor)
            ((Visitor)target).visit(event);
    }
}
