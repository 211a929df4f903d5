package app.optional.im;

/**
 * Host extension point; none is provided.
 */
public interface IMExtension {
}
