package app.optional.im;

/**
 * Host message cache; none is provided.
 */
public interface IMMessageCache {
}
