/*
 * Holds one immutable Android key to inject: key code, meta state, a shifted marker, a virtual
 * marker and a raw flags value. Every constructor chains into the five-argument one. Those without
 * a flags argument store 0x00ffffff, except the copying constructor.
 */
package unnamed;

public class KeyInfo2 {
  public final int keyCode;
  public final int metaState;
  public final boolean shifted;
  public final boolean virtual;

  final long flags;

  public KeyInfo2(int keyCode) {
    this(keyCode, 0);
  }

  public KeyInfo2(int keyCode, int metaState) {
    this(keyCode, metaState, false);
  }

  public KeyInfo2(int keyCode, int metaState, boolean shifted) {
    this(keyCode, metaState, shifted, false, 0x00ffffff);
  }

  public KeyInfo2(int keyCode, int metaState, boolean shifted, boolean virtual, long flags) {
    this.keyCode = keyCode;
    this.metaState = metaState;
    this.shifted = shifted;
    this.virtual = virtual;
    this.flags = flags;
  }

  public KeyInfo2(int keyCode, boolean shifted) {
    this(keyCode, 0, shifted);
  }

  public KeyInfo2(KeyInfo2 other) {
    this(other.keyCode, other.metaState, other.shifted, other.virtual, other.flags);
  }

  public KeyInfo2(boolean virtual, long flags) {
    this(0, 0, false, virtual, flags);
  }

  /**
   * Only key code, meta state and shifted are compared, so records that differ just in virtual or
   * flags are equal.
   */
  @Override
  public boolean equals(Object o) {
    boolean result = this == o;
    if (!result && o instanceof KeyInfo2) {
      KeyInfo2 o2 = (KeyInfo2) o;
      return keyCode == o2.keyCode && metaState == o2.metaState && shifted == o2.shifted;
    }
    return result;
  }

  @Override
  public int hashCode() {
    // For example, key code 20 with meta state 0 and shifted set gives (20 + 41) * 41 + 0 + 17 =
    // 2518.
    return (keyCode + 41) * 41 + metaState + (shifted ? 17 : 29);
  }

  @Override
  public String toString() {
    return String.format("Key(0x%08x, %08x, %s, %s, 0x%08x)", keyCode, metaState, (shifted ? "true" : "false"),
                         (virtual ? "true" : "false"), flags);
  }
}
