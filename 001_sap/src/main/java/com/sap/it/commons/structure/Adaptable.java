package com.sap.it.commons.structure;

/**
 * Implementations return null for unsupported types; StructureTools builds on this contract.
 */
public interface Adaptable
{

  /**
   * Retrieve the specified adapter for the current instance, if it can be
   * provided.
   * 
   * @param type The type of the adapter to retrieve.
   * @return The adapter or {@code null} if the specified type is not supported.
   */
  public <T> T getAdapter(Class<T> type);
}
