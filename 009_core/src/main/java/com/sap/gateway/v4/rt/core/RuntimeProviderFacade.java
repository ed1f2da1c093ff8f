/*
 * Resolves a RuntimeProvider for a URL through a factory held in static state. When no factory is
 * registered, it falls back to a statically set default provider. Every instance shares both the
 * factory and the default.
 */
package com.sap.gateway.v4.rt.core;

import com.sap.gateway.v4.rt.api.RuntimeProvider;
import com.sap.gateway.v4.rt.api.RuntimeProviderFactory;

import java.util.Set;

import org.apache.olingo.commons.api.ex.ODataException;

public class RuntimeProviderFacade {

  private static RuntimeProvider defaultRuntimeProvider;

  public RuntimeProviderFacade() {
    super();
  }

  public static void setDefaultRuntimeProvider(RuntimeProvider runtimeProvider) {
    defaultRuntimeProvider = runtimeProvider;
  }
 /**
  * Returns null whenever queryParts is non-empty. Only null or empty query parts lead to a lookup.
  */
 public RuntimeProvider getRuntimeProvider(String URL,String queryParts) throws ODataException {
	 if(queryParts==null||queryParts.length()==0)
		return getRuntimeProvider(URL);
	 else 
		return null; 
 }
  private static RuntimeProvider getRuntimeProvider(String URL) throws ODataException {
	// Without a factory the URL is ignored and the default is returned, which is null if it was
	// never set.
	if (rpf==null)	return defaultRuntimeProvider;
	return rpf.getRuntimeProvider(URL);
  }
  private static RuntimeProviderFactory rpf=null;
  public static void setRuntimeProviderFactory(RuntimeProviderFactory rpf) {
	RuntimeProviderFacade.rpf = rpf;
  }
  /**
   * Returns 0 while no factory is registered.
   */
  public int getSplit() {
	return rpf==null?0:rpf.getSplit();
  }

public void cleanProviders() {
	if (rpf!=null)
		rpf.cleanProviders();
}
  
public Set<String> getEndPoints() throws ODataException{
	return rpf==null?null:rpf.getEndPoints();
}

}
