/*
 * Form element whose process step, after the inherited processing, refreshes its own data from a
 * ValueProvider handler when the adjusted flags hit mask 0x2E or any pending node is among the
 * shown documents.
 */
package unnamed;

public final class SelectableEntry extends FormElement
{
	public SelectableEntry(PageContext ctx, int jumpTo)
	{
		super(ctx, jumpTo, 1);
	}

	public final void process(FormElement form, ViewState evt, CompactHashMap shownDocuments, int flags)
	{
		/* Run inheritable actions. */
		super.process(form, evt, shownDocuments, flags);

		flags = this.adjustFlags(form, flags);
		if ((flags & 0x2E) != 0 ||
				TextUtil.containsAny(shownDocuments, this.pendingNodes))
		{
			this.applyTarget(form, evt);
		}
	}

	private void applyTarget(FormElement form, ViewState evt)
	{
		/* Update the value of the form that this element is embedded in. */
		if (this.handler instanceof ValueProvider)
		{
			form.writeTo(evt);

			evt.listener = this;
			this.pendingNodes = null;

			String updateValue;
			// A null or empty result keeps the previous data.
			if ((updateValue = ((ValueProvider)this.handler).evaluateString(evt)) != null && updateValue.length() > 0)
			{
				this.data = updateValue;
			}
		}
	}
}
