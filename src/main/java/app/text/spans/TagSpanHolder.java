/*
 * Span that stores a single int tag, fixed at construction and read through getTag.
 */
package app.text.spans;

public final class TagSpanHolder implements ReactSpanMarker {
  private final int tag;

  public TagSpanHolder(int tag) {
    this.tag = tag;
  }

  public final int getTag() {
    return this.tag;
  }
}
