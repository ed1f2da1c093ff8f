/*
 * Builds short text labels for OData metadata objects for trace logs: each method writes a fixed
 * prefix and then the object's name, putting "<null>" for a missing object or name and "<error>"
 * when reading the name throws EdmException, so none of them throws.
 */
package com.sap.gateway.core.api.util;

import java.util.List;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFunctionImport;
import org.apache.olingo.odata2.api.edm.EdmProperty;

public class TraceUtil {

  /**
   * utility for better trace log messages while access to the metadata
   */
   
  public static String getEntitySetLog(EdmEntitySet entitySet) {
    StringBuffer sb = new StringBuffer();
    sb.append("entity set = ");
    if (entitySet == null) {
      sb.append("<null>");
    } else {
      try {
        String name = entitySet.getName();
        sb.append(name == null ? "<null>" : name);
      } catch (EdmException e) {
        sb.append("<error>");
      } 
    }        
    return sb.toString();
  }
  
  public static String getPropertyPathLog(List<EdmProperty> propertyPath) {
    StringBuffer sb = new StringBuffer();
    sb.append("property path = ");
    if (propertyPath == null) {
      sb.append("<null>");
    } else {
      // Each property adds "/" and its name, so a path of Address then City gives "property path =
      // /Address/City"; an empty list leaves only the prefix.
      for (EdmProperty property : propertyPath) {
        sb.append("/");
        try {
          String name = property.getName();
          sb.append(name == null ? "<null>" : name);
        } catch (EdmException e) {
          sb.append("<error>");
        } 
      }     
    }        
    return sb.toString();
  }

  public static String getFunctionImportLog(EdmFunctionImport functionImport) {
    StringBuffer sb = new StringBuffer();
    sb.append("function import = ");
    if (functionImport == null) {
      sb.append("<null>");
    } else {
      try {
        String name = functionImport.getName();
        sb.append(name == null ? "<null>" : name);
      } catch (EdmException e) {
        sb.append("<error>");
      } 
    }        
    return sb.toString();
  }
  
}
