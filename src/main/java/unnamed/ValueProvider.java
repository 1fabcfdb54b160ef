/*
 * Evaluates an item holder as a boolean, a string or a long.
 */
package unnamed;

public interface ValueProvider {

	boolean evaluateBoolean(ItemHolder item);

	String evaluateString(ItemHolder item);

	long evaluateNumber(ItemHolder item);
}
