/*
 * Scans incoming content through a virus scan provider looked up once in the constructor; streams,
 * byte arrays and the binary properties of an OData entry are passed on to it. When no provider is
 * set, every scan method returns without doing anything. A VirusScanException from the provider is
 * logged as a warning with the service-bound logger and rethrown unchanged, so the caller still
 * sees the failure.
 */
package com.sap.gateway.core.api.virusscan;

import com.sap.gateway.core.api.exception.VirusScanException;
import com.sap.gateway.core.api.logging.GWLogger;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;

import java.io.InputStream;
import java.util.Map;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;

public class VirusScanUtil {
  private final GWLogger gwlog;
  private final IVirusScanProvider virusScanProvider;

  /**
   * 
   * @param service used for logger
   */
  public VirusScanUtil (IServiceInfo service) {
	  
    gwlog = new GWLogger(VirusScanUtil.class.getName(), service);
    
    // Looked up only here and kept in a final field, so a provider set later is not seen by this
    // instance.
    virusScanProvider = VirusScanProviderFacade.getVirusScanProvider();
    
    if (virusScanProvider == null && gwlog.isDebug()) {
      gwlog.debug("Virus scan provider is not set.");
    }
  }

  /**
   * 
   * @param stream the stream to scan
   * @throws VirusScanException
   */
    public void scanStream(InputStream stream) throws VirusScanException {
    if (virusScanProvider != null) {
      try {
        virusScanProvider.scanStream(stream);
      } catch (VirusScanException virusScanException) {
        gwlog.warning("Virus scanner reports an exception: " + virusScanException.toString());
        throw virusScanException;
      }
    }
  }

  /**
   * 
   * @param bytes the byte array to scan
   * @throws VirusScanException
   */
  public void scanBytes(byte[] bytes) throws VirusScanException {
    if (virusScanProvider != null) {
      try {
        virusScanProvider.scanBytes(bytes);
      } catch (VirusScanException virusScanException) {
        gwlog.warning("Virus scanner reports an exception: " + virusScanException.toString());
        throw virusScanException;
      }
    }
  }  

  /**
   * 
   * @param odataEntry
   * @throws VirusScanException
   */
  public void scanODataEntry(ODataEntry odataEntry) throws VirusScanException {
    if (virusScanProvider != null) {
      try {
    	// The whole property tree is walked inside this try, so a failure in any nested map is
    	// logged once here rather than in the recursive helper.
    	scanPropertiesMap(odataEntry.getProperties());

      } catch (VirusScanException virusScanException) {
        gwlog.warning("Virus scanner reports an exception: " + virusScanException.toString());
        throw virusScanException;
      }
    }
  }  
  
  /**
   * 
   * @param properties map of properties
   * @throws VirusScanException
   */
  private void scanPropertiesMap(Map<String, Object> properties) throws VirusScanException {
    // Only byte[] values are scanned; nested maps are walked recursively, so a complex property
    // holding a binary field is covered, and all other value types, including strings and streams,
    // are skipped.
    for (Map.Entry<String, Object> property : properties.entrySet()) {
      Object propertyValue = property.getValue();
      if (propertyValue instanceof byte[]) {
        virusScanProvider.scanBytes((byte[]) propertyValue);
      } else {
          if (propertyValue instanceof Map) {
            scanPropertiesMap((Map) propertyValue);
          }
      }
    }
  }  
}
