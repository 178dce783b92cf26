/*
 * Holds an int that may be absent, using a present flag so that 0 stays a legal value. empty()
 * returns one shared instance while of() creates a new one each time. Two present instances with
 * the same value are equal by equals but not by ==.
 */
package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class OptionalInt {
  private static final OptionalInt EMPTY = new OptionalInt();
  public static OptionalInt empty() {
    return EMPTY;
  }
  public static OptionalInt of(int value) {
    Objects.requireNonNull(value);
    return new OptionalInt(value);
  }
  
  private final int value;
  private final boolean present;
  private OptionalInt() {
    this.value = 0;
    this.present = false;
  }
  private OptionalInt(int value) {
    this.value = value;
    this.present = true;
  }
  /**
   * Throws NoSuchElementException when absent; orElse or toInteger read without throwing.
   */
  public int getasInt() {
    if (!present) {
      throw new NoSuchElementException("Optional is empty");
    }
    return value;
  }
  @Override
  public int hashCode() {
    if (!isPresent()) {
      return 0;
    }
    return Integer.hashCode(value);
  }
  public boolean isPresent() {
    return present;
  }
  public int orElse(int other) {
    if (isPresent()) {
      return value;
    }
    return other;
  }
  @Override
  public String toString() {
    // Empty prints OptionalInt[], and a value of 5 prints OptionalInt[5].
    return String.format("OptionalInt[%s]", present ? value : "");
  }
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OptionalInt)) return false;
    
    OptionalInt other = (OptionalInt) o;
    if (!this.isPresent()) {
      return !other.isPresent();
    } else if (!other.isPresent()) {
      return false;
    } else {
      // both present, so compare values
      return this.value == other.value;
    }
  }
  /**
   * Absent maps to null.
   */
  public Integer toInteger() {
    return isPresent() ? value : null;
  }
}
