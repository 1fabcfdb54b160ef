package unnamed;

public interface ValueProvider {

	boolean isEditable(ItemHolder item);

	String getLabel(ItemHolder item);

	long getOrder(ItemHolder item);
}
