package encoding;

// Lookup tables for byte encoding: the lowercase hex digits.
public final class ByteTables {
  private ByteTables() {}

  public static final char[] table = "0123456789abcdef".toCharArray();
}
