/*
 * Holds a boolean that may be absent, without boxing, as two final fields: present and value. Only
 * three instances exist, cached as TRUE, FALSE and EMPTY, and of and empty hand these out. Equal
 * instances are therefore also identical.
 */
package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class OptionalBoolean {
  private static final OptionalBoolean TRUE = new OptionalBoolean(true);
  private static final OptionalBoolean FALSE = new OptionalBoolean(false);
  private static final OptionalBoolean EMPTY = new OptionalBoolean();
  public static OptionalBoolean empty() {
    return EMPTY;
  }
  public static OptionalBoolean of(boolean value) {
    Objects.requireNonNull(value);
    return value ? TRUE : FALSE;
  }
  
  private final boolean present;
  private final boolean value;
  private OptionalBoolean() {
    this.present = false;
    this.value = false;
  }
  private OptionalBoolean(boolean value) {
    this.present = true;
    this.value = value;
  }
  public boolean getAsBoolean() {
    if (!present) {
      throw new NoSuchElementException("Optional is empty");
    }
    return value;
  }
  @Override
  public int hashCode() {
    // Absent hashes to 0, false to -1 and true to 1, keeping all three states distinct.
    if (!present) {
      return 0;
    }
    if (!value) {
      return -1;
    }
    return 1;
  }
  public boolean isPresent() {
    return present;
  }
  public boolean orElse(boolean other) {
    if (isPresent()) {
      return value;
    }
    return other;
  }
  @Override
  public String toString() {
    // An absent value prints as OptionalBoolean[].
    return String.format("OptionalBoolean[%s]", present ? Boolean.toString(value) : "");
  }
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OptionalBoolean)) return false;
    
    OptionalBoolean other = (OptionalBoolean) o;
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
   * Bridges to the boxed type, with absent mapped to null.
   */
  public Boolean toBoolean() {
    if (!present) {
      return null;
    }
    return value;
  }
}
