package unnamed;

/**
 * Thrown when a URI reference violates the URI syntax.
 */
public class UriSyntaxException extends RuntimeException
{
}
