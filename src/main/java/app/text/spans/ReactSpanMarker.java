package app.text.spans;

/**
 * Marks the spans that the app's text layout sets, so they can be told apart from others.
 */
public interface ReactSpanMarker {}
