/*
 * Span that stores a single int, fixed at construction and read through getValue.
 */
package app.text.spans;

public final class IntHolderSpan implements ReactSpanMarker {
  private final int value;

  public IntHolderSpan(int value) {
    this.value = value;
  }

  public final int getValue() {
    return this.value;
  }
}
