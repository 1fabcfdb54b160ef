package unnamed;

/**
 * A key that acts as a tag for an HTTP request.
 */
public final class TypedKey extends LinkedNode {

    public LoadListener owner;
    public HttpRequest state;
    public int type;
    
    /**
     * Constructs a key.
     */
    public TypedKey(LoadListener o, HttpRequest s, int i) {
        owner = o;
        state = s;
        type = i;
    }
    /**
     * Resets the request and posts this key to the engine.
     *
     * @param engine
     */
    public final void accept(PageEngine engine) {
        // The request is reset before the key is posted.
        state.reset();
        engine.post(this, 11);
    }

    /**
     * Checks if equal to a given object.
     *
     * @param n the object to compare
     *
     * @return true if the URLs and types are equal
     */
    public final boolean equals(Object n) {
        // Equal when the requests have equal URIs and the types match; owner is ignored. Any
        // non-null argument that is not a TypedKey throws ClassCastException.
        if (n == null) {
            return false;
        }

        TypedKey m = (TypedKey) n;
        if (state.getUri().equals(m.state.getUri()) && type == m.type) {
            return true;
        }
        else {
            return false;
        }
    }

}
