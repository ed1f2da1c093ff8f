package com.sap.it.commons.structure;

import com.sap.it.commons.lang.Checks;

/**
 * This class provides some tooling methods designed to work with
 * objects that provide some internal structure.
 */
public class StructureTools
{

  /**
   * Shared by both grantAdapter overloads so a null host gives the same message either way.
   */
  private static final String HOST_MUST_NOT_BE_NULL = "Host must not be null";

  /**
   * Private no-args constructor prevents instantiation of this utility class.
   */
  private StructureTools()
  {

  }

  /**
   * Return the requested adapter type of the specified {@link Adaptable}
   * {@code host}, {@code null} if the host type does not support that adapter
   * or {@code host} itself is {@code null}.
   * 
   * @param host The instance to get the adapter from, may be {@code null}.
   * @param adapterClass The type of the adapter.
   * @return The adapter or {@code null}, if the {@code host} is {@code null}
   *         or does not provide the requested adapter type.
   */
  public static <T> T peekAdapter(Adaptable host, Class<T> adapterClass)
  {
    // Which overload runs is fixed at compile time: a variable typed Adaptable picks this one, and
    // anything else picks the Object overload.
    return host != null ? host.getAdapter(adapterClass) : null;
  }

  /**
   * Return the requested adapter type of the specified {@code potentialHost},
   * {@code null} if the host does not support that adapter or
   * {@code potentialHost} is not an {@link Adaptable}.
   * 
   * @param potentialHost The object to adapt, may be {@code null} or of a type
   *          that is not adaptable.
   * @param adapterClass The type of the adapter.
   * @return The requested adapter or {@code null}, if {@code potentialHost} is
   *         not adaptable or does not provide the requested adapter type.
   */
  public static <T> T peekAdapter(Object potentialHost, Class<T> adapterClass)
  {
    // A null argument fails instanceof, so null and non-adaptable objects both give null.
    if (potentialHost instanceof Adaptable) {
      Adaptable adaptable = (Adaptable) potentialHost;
      return adaptable.getAdapter(adapterClass);
    }
    return null;
  }

  /**
   * Return the requested adapter type of the specified {@code host}. If the
   * host provides an adapter, that adapter is granted, otherwise an exception
   * is thrown.
   * 
   * @param host The {@link Adaptable} to adapt, must not be {@code null}.
   * @param adapterClass The type of the adapter.
   * @return The requested adapter, never {@code null}.
   * @throws IllegalArgumentException If {@code host} does not provide an
   *           adapter.
   */
  public static <T> T grantAdapter(Adaptable host,
      Class<T> adapterClass)
  {
    // The host is checked before getAdapter is called on it.
    Checks.nonNullArgument(host, HOST_MUST_NOT_BE_NULL);
    return returnAdapter(host.getAdapter(adapterClass), adapterClass);
  }

  /**
   * Return the requested adapter type of the specified {@code host}. If the
   * host provides an adapter, that adapter is granted, otherwise an exception
   * is thrown.
   * 
   * @param potentialHost The object to adapt, must not be {@code null}.
   * @param adapterClass The type of the adapter.
   * @return The requested adapter, never {@code null}.
   * @throws IllegalArgumentException If the {@code potentialHost} is not
   *           adaptable || {@code potentialHost} does not provide an adapter.
   */
  public static <T> T grantAdapter(Object potentialHost,
      Class<T> adapterClass)
  {
    // A null host also fails instanceof, so the null check sits in the else branch. This gives it
    // the null-host message instead of "Host is not adaptable".
    if (potentialHost instanceof Adaptable) {
      Adaptable adaptable = (Adaptable) potentialHost;
      return returnAdapter(adaptable.getAdapter(adapterClass), adapterClass);
    }
    else {
      Checks.nonNullArgument(potentialHost, HOST_MUST_NOT_BE_NULL);
      throw new IllegalArgumentException("Host is not adaptable");
    }
  }

  /**
   * Private helper method which throws an exception if the incoming
   * adapter {@code t} is {@code null}.
   * 
   * @param t The return value to check, may be {@code null}.
   * @param type The requested adapter type, only used for the error message.
   * @return {@code t} if {@code t} is not {@code null}.
   * @throws IllegalArgumentException When {@code t} is {@code null}.
   */
  private static final <T> T returnAdapter(T t, Class<T> type)
  {
    // Turns the null "unsupported" result of getAdapter into an exception that names the requested
    // type, or "null" when no type was passed.
    if (t != null) return t;
    else throw new IllegalArgumentException(
        "Host does not provide adapter for type: "
            + (type != null ? type.getName() : "null")); //$NON-NLS-1$
  }
}
