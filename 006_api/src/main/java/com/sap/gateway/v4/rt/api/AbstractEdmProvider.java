/*
 * Extends Olingo's CSDL metadata provider so that registered extension holders can add operations.
 * setExtension appends holders to the public list, and getOperations invokes each holder's method
 * with no arguments on its instance, joining the returned lists in list order.
 */
package com.sap.gateway.v4.rt.api;

import com.sap.gateway.v4.rt.api.extensions.ExtensionHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlOperation;

public abstract class AbstractEdmProvider extends CsdlAbstractEdmProvider {
	
  public List<ExtensionHolder> extensionHolders = new ArrayList<ExtensionHolder>();

  public HashMap<String, String> getReferedSchemaNamespaceAlias(){ return null;} 
  
  public void setExtension(List<ExtensionHolder> ext){
	  this.extensionHolders.addAll(ext);
  }
  public List<CsdlOperation>  getOperations(){  

    try{
        List<CsdlOperation> actions = new ArrayList<CsdlOperation>();
        for(int i=0;i<extensionHolders.size();i++){
          final ExtensionHolder extensionHolder = extensionHolders.get(i);
          final Object instance = extensionHolder.getInstance();
          final Method method = extensionHolder.getMethod();

          // A null or non-list result, or any invocation error, reaches the catch and makes the
          // whole result null rather than a partial list.
          final Object result = method.invoke(instance);

          actions.addAll((List<CsdlOperation>)result);

        }
      
      return actions;
      
  }catch(Exception e){
      return null;
  
  }
  
  }  
  
  
}
