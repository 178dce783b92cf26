package nl.galtatia.logging;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A container object which may or may not contain a non-
 * <code>null</code> value. If a value is present,
 * {@code isPresent()} will return {@code true} and {@code get()}
 * will return the value.
 * <p>
 * Additional methods that depend on the presence or absence of a
 * contained value are provided, such as {@code orElse()}
 * (return a default value if value not present).
 */
public final class Optional<T> {
  /**
   * Common instance for {@code empty()}.
   */
  private static final Optional<?> EMPTY = new Optional<>();
  /**
   * Gets the empty instance.
   *
   * @return
   *      A {@code Optional} instance with no value. This
   *      instance is unique within the system and is returned
   *      for all empty Optional instances.
   */
  @SuppressWarnings("unchecked")
  public static <T> Optional<T> empty() {
    // The cast cannot fail at use, because EMPTY holds null and so never returns a T.
    return (Optional<T>) EMPTY;
  }
  /**
   * Creates a new Optional with the given {@code value}.
   *
   * @param value The non-null value to give to the Optional.
   * @return
   *      An Optional that contains the given value.
   */
  public static <T> Optional<T> of(T value) {
    // A null value throws NullPointerException here. Use ofNullable when the value may be null.
    Objects.requireNonNull(value);
    return new Optional<>(value);
  }
  /**
   * Creates an Optional with the given {@code value}, or the
   * empty instance if the value is {@code null}.
   *
   * @param value The value to give to the Optional, can be null.
   * @return
   *      An Optional that contains the given value, or the empty
   *      Optional if the value is {@code null}.
   */
  @SuppressWarnings("unchecked")
  public static <T> Optional<T> ofNullable(T value) {
    return value == null ? (Optional<T>) EMPTY : new Optional<>(value);
  }
  /**
   * Indicates whether some other object is "equal to" this
   * Optional. The other object is considered equal if:
   * <ul>
   * <li>it is also an {@code Optional} and;</li>
   * <li>if both instances have no value present or;</li>
   * <li>the present values are "equal to" each other via
   * {@code equals()}.</li>
   * </ul>
   *
   * @param o An object to be tested for equality.
   * @return
   *      {@code true} if the other object is "equal to" this Optional
   *      otherwise {@code false}.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    // The class is final, so this check matches only another Optional.
    if (getClass() != o.getClass()) return false;
    Optional<?> other = (Optional<?>) o;
    if (!this.isPresent()) {
      return !other.isPresent();
    } else if (!other.isPresent()) {
      return false;
    } else {
      // both present, so compare values
      return this.get().equals(other.get());
    }
  }
  /**
   * If a value is present in this Optional, return the value,
   * otherwise throw an NoSuchElementException.
   *
   * @return
   *      The non-null value held by this {@code Optional}.
   * @throws NoSuchElementException
   *      If there is no value present.
   */
  public T get() {
    // Presence is encoded only as a non-null value, so any instance holding null counts as empty.
    if (value == null) {
      throw new NoSuchElementException("Optional is empty");
    }
    return value;
  }
  /**
   * Returns the hash code value of the present value, if any, or
   * return 0 if no value is present.
   *
   * @return
   *      The hash code value of the present value or 0 if no value
   *      is present.
   */
  @Override
  public int hashCode() {
    // This agrees with equals: all empty instances are equal and all hash to 0.
    if (!isPresent()) {
      return 0;
    }
    return get().hashCode();
  }
  /**
   * Returns {@code true} if there is a value present,
   * otherwise {@code false}.
   *
   * @return
   *      {@code true} if there is a value present,
   *      otherwise {@code false}.
   */
  public boolean isPresent() {
    return this.value != null;
  }
  /**
   * Return the value if present, otherwise return {@code other}.
   *
   * @param other The value to be returned if there is no value present,
   *              can be null.
   * @return
   *      The value, if present, otherwise {@code other}.
   */
  public T orElse(T other) {
    if (isPresent()) {
      return value;
    }
    return other;
  }
  /**
   * Returns a non-empty string representation of this Optional suitable for
   * debugging.
   *
   * @return
   *      The string representation of this instance.
   */
  @Override
  public String toString() {
    // An empty instance prints as "Optional[null]".
    return String.format("Optional[%s]", Objects.toString(value));
  }
  /**
   * Returns the present value or null in case there is
   * no value present.
   *
   * @return
   *      The present value or {@code null} if no value
   *      is present.
   */
  public T unwrap() {
    // Unlike get(), this never throws. Callers cannot tell an absent value from a null one.
    return isPresent() ? value : null;
  }
  
  /**
   * There is no separate presence flag. Null here means empty.
   */
  private final T value;
  private Optional() {
    this(null);
  }
  private Optional(T value) {
    this.value = value;
  }
}
