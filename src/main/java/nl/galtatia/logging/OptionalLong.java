/*
 * Holds a long that may be absent, with a present flag so that 0L stays a legal value. empty()
 * shares one instance while of() builds a new one per call, so compare with equals rather than ==.
 */
package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class OptionalLong {
  private static final OptionalLong EMPTY = new OptionalLong();
  public static OptionalLong empty() {
    return EMPTY;
  }
  public static OptionalLong of(long value) {
    Objects.requireNonNull(value);
    return new OptionalLong(value);
  }
  
  private final long value;
  private final boolean present;
  private OptionalLong() {
    this.value = 0L;
    this.present = false;
  }
  private OptionalLong(long value) {
    this.value = value;
    this.present = true;
  }
  /**
   * Throws NoSuchElementException when absent; orElse or toLong read without throwing.
   */
  public long getasLong() {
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
    // Long.hashCode folds the high and low 32 bits; a present 0 also hashes to 0 like absent, yet
    // equals tells them apart.
    return Long.hashCode(value);
  }
  public boolean isPresent() {
    return present;
  }
  public long orElse(long other) {
    if (isPresent()) {
      return value;
    }
    return other;
  }
  @Override
  public String toString() {
    // Empty prints OptionalLong[], and a value of 7 prints OptionalLong[7].
    return String.format("OptionalLong[%s]", present ? value : "");
  }
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OptionalLong)) return false;
    
    OptionalLong other = (OptionalLong) o;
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
  public Long toLong() {
    return isPresent() ? value : null;
  }
}
