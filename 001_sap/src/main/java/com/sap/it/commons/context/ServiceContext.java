package com.sap.it.commons.context;

/**
 * Provides access to backing services (for example, logging, metrics, security, etc.).
 */
public interface ServiceContext {

  /**
   * Returns the service instance for the given service type.
   * 
   * @param serviceType the type of the service
   * @return instance of the service
   */
  public <T> T getService(Class<T> serviceType);

  /**
   * Grants a service instance for the given type.
   * 
   * @param serviceType the desired service type
   * @return the instance of the service
   * @throws IllegalArgumentException if the service cannot be granted for the given type
   */
  public <T> T grantService(Class<T> serviceType) throws IllegalArgumentException;
}
