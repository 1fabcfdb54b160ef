package unnamed;

import java.io.IOException;

/**
 * <p>
 * Navigation item whose value text is computed at run time, by its value provider
 * if one is set.
 * </p>
 */
public final class DynamicItem extends NavigationItem {
	public ValueProvider valueExpression;

	/**
	 * Creates an empty <code>DynamicItem</code> element.
	 * @param screen Screen handler of the page that is being executed.
	 */
	public DynamicItem(final PageContext screen) {
		super(screen, 41110, 6);
	}

	public final void runChildren() {
		FormElement parent;

		if ((parent = findAncestorForm()).value != null) {
			process(findAncestorForm(), new ViewState(), null, 20);
			final Node item = value;
			if ((item != null) && !item.isReadonly() && (item != null)) {
				String value;
				// With no value provider, the item's own text value is used instead.
				if (valueExpression != null) {
					final ViewState state = new ViewState();
					writeTo(state);
					value = valueExpression.evaluateString(state);
				} else {
					value = TextUtil.getStringValue(this, null);
				}
				if (TextUtil.applyValue(item, value)) {
					getEngine().setPhaseFlags(false);
				}
			}
		}
	}

	public final void copyFieldsTo(final Node target) {
		((DynamicItem) target).valueExpression = valueExpression;
		super.copyFieldsTo(target);
	}

	public final void readFrom(final StreamTreeReader reader) throws IOException {
		super.readFrom(reader);
		// The provider is looked up by a short id read from the stream, after the superclass
		// fields.
		valueExpression = (ValueProvider) reader.getObject(reader.readShort());
	}

	public final void writeTo(final Serializer serializer) throws IOException {
		super.writeTo(serializer);
	}
}
