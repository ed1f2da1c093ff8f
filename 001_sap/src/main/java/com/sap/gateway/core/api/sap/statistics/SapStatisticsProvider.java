package com.sap.gateway.core.api.sap.statistics;

import static com.sap.gateway.core.api.sap.statistics.SapStatisticsConstants.*;

import java.util.Map;

import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SapStatisticsProvider contains methods to add sap-statistics in response header of HCI OData
 *
 */
public class SapStatisticsProvider {

	private static Logger log= LoggerFactory.getLogger(SapStatisticsProvider.class.getName());

	/**
	 * SapStatisticsProvider constructor
	 */
	public SapStatisticsProvider() {
		super();
	}

	/**
	 * 			This method sets the sap-statistics values in response header of HCI OData
	 * 
	 * 			@param	odataContext        
	 * 			@param   sapStatisticsMap        
	 * 			@param   odataResponse   
	 * 			@return  the response with the header, or odataResponse itself when none is added
	 */ 

	public ODataResponse setSapStatisticsResponseHeader (ODataContext odataContext, Map<String, Object> sapStatisticsMap, ODataResponse odataResponse  ){

		// If the flag is not "true", nothing is derived, stored or sent. When it is "true", the
		// map must be non-null and mutable, or the put calls below throw.
		if (showSapStatisticsHeader(odataContext)){

			// Both derivations read only input keys, so writing GWHUB and FW between them does not
			// change either result. Example: gwtotal=100, gwbe=40, nwoh=10, gwapp=20, gwnongw=5
			// gives gwhub=25 and fw=75.
			long gwhub = getGatewayHubTime(sapStatisticsMap);
			sapStatisticsMap.put(GWHUB, gwhub);			

			long fw = getFrameworkTime(sapStatisticsMap);
			sapStatisticsMap.put(FW, fw);			

			// Copies the raw gwapp value, which may be null when that key is absent.
			sapStatisticsMap.put(APP, sapStatisticsMap.get(GWAPP));

			if (log.isDebugEnabled()){
				log.debug("FW,GWHUB "+ fw +","+gwhub);}

			// The header value is read back from the context, so the map must be stored there
			// first.
			updateSapStatisticsInODataContext(odataContext, sapStatisticsMap);

			if ((showSapStatisticsHeader(odataContext)) && (objectNotNull(odataResponse)) ) {
				odataResponse = ODataResponse.fromResponse(odataResponse).header(SAPSTATISTICS, getSapStatisticsHeaderResponseValue(odataContext)).build();
			}

		}
		return odataResponse;
	}

	/**
	 * 			This method stores the sap-statistics map in the context and sets the values in response header of HCI OData. 
	 * 			The map entries are converted to key=value pairs in String form. 
	 * 			@param	odataContext        
	 * 			@param   sapStatisticsMap        
	 * 			@param   odataResponse   
	 * 			@return  the response with the header, or odataResponse itself when none is added
	 */ 

	public ODataResponse setSapStatisticsResponseHeaderForXsa(ODataContext odataContext, Map<String, Object> sapStatisticsMap, ODataResponse odataResponse ) {

		// Unlike the default variant, this stores the map unconditionally and derives no values.
		updateSapStatisticsInODataContextForXsa(odataContext, sapStatisticsMap);

		if ((showSapStatisticsHeader(odataContext)) && (objectNotNull(odataResponse)) ){
			// The map stored above must be non-null, since the header builder calls size() on it.
			odataResponse = ODataResponse.fromResponse(odataResponse).header(SAPSTATSXSA_RESPONSE, getSapStatisticsHeaderResponseValueForXsa(odataContext)).build();
		}
		return odataResponse;
	}


	/**
	 * 		ABBREVIATIONS::
	 * 		fw	: 	framework overhead
	 * 		gw	: 	gateway 
	 * 		tot	:	total
	 * 		app	:	application
	 * 		oh	: 	overhead
	 * 
	 * 		GET FRAMEWORK TIME
	 * 		fwTime = gwtot - gwApp - nongw
	 * 
	 * 		Missing values are taken as 0.
	 * 			@param	sapStatisticsMap	Statistics Map Object
	 * @_return	fwTime	calculated framework time
	 * 		 
	 */

	private long getFrameworkTime(Map<String, Object> sapStatisticsMap) {

		if (log.isDebugEnabled()){
			log.debug("SapStatisticsProvider:getFrameworkTime(Map<String, Object> sapStatisticsMap) Start");}

		// Each absent key counts as 0. gwbe and nwoh are read and logged here but do not enter fw.
		// The result is negative when gwapp plus gwnongw exceeds gwtotal.
		long fw= 0, gwbe=0, gwrfcoh= 0, gwtotal=0, gwapp=0, gwnongw=0;

		if (mapNotNull(sapStatisticsMap)){

			if ( objectNotNull(sapStatisticsMap.get(GWBE)) ){
				gwbe= getSapStatistics(sapStatisticsMap, GWBE);
				if (log.isDebugEnabled()){
					log.debug(GWBE+"="+gwbe);}
			}else{ if (log.isDebugEnabled()){
				log.debug(GWBENULLOREMPTY);}
			}

			if ( objectNotNull(sapStatisticsMap.get(GWTOTAL)) ){
				gwtotal= getSapStatistics(sapStatisticsMap, GWTOTAL);
				if (log.isDebugEnabled()){
					log.debug(GWTOTAL+"="+gwtotal);}
			}else{if (log.isDebugEnabled()){
				log.debug(GWTOTALNULLOREMPTY);}
			}

			if ( objectNotNull(sapStatisticsMap.get(GWRFCOH)) ){
				gwrfcoh= getSapStatistics(sapStatisticsMap, GWRFCOH);
				if (log.isDebugEnabled()){
					log.debug(GWRFCOH+"="+gwrfcoh);}
			}else{if (log.isDebugEnabled()){
				log.debug(GWRFCNULLOREMPTY);}
			}

			if ( objectNotNull(sapStatisticsMap.get(GWAPP)) ){
				gwapp= getSapStatistics(sapStatisticsMap, GWAPP);
				if (log.isDebugEnabled()){
					log.debug(GWAPP+"="+gwapp);}
			}else{if (log.isDebugEnabled()){
				log.debug(GWAPPNULLOREMPTY);}
			}

			if ( objectNotNull(sapStatisticsMap.get(GWNONGW)) ){
				gwnongw= getSapStatistics(sapStatisticsMap, GWNONGW);
				if (log.isDebugEnabled()){
					log.debug(GWNONGW+"="+gwnongw);}
			}else{if (log.isDebugEnabled()){
				log.debug(GWNONGWNULLOREMPTY);}
			}
		}else{if (log.isDebugEnabled()){
			log.debug(SAPSTATMAPOREMPTY);}
		}

		//fwTime = gwTotal - (gwApp + nongw)
		fw = gwtotal-(gwapp+gwnongw);

		if (log.isDebugEnabled()){log.debug("fw="+fw);
		log.debug("SapStatisticsProvider:getFrameworkTime(Map<String, Object> sapStatisticsMap) End");}
		return fw;

	}


	/**
	 * 			ABBREVIATIONS::
	 * 		
	 * 			gwbe	: 	gateway backend time
	 * 			gwtot	:	gateway total time
	 * 			oh		: 	overhead
	 * 
	 * 			GET GATEWAY HUB TIME
	 * 			hciodp = gwtot - (gwbe + oh + gwapp + nongw)
	 * 
	 * 		Missing values are taken as 0.
	 * 
	 * 			@param	sapStatisticsMap	Statistics Map Object
	 * @_return	hciodp	calculated gateway hub time	 		
	 */
	private long getGatewayHubTime(Map<String, Object> sapStatisticsMap){

		if (log.isDebugEnabled()){
			log.debug("SapStatisticsProvider:getGatewayGubTime(Map<String, Object> sapStatisticsMap) Start");}

		// Absent keys count as 0, and an empty or null map yields 0. Example: 100 - ((40 + 10) +
		// 20 + 5) = 25. The result goes negative when the parts exceed gwtotal.
		long gwapp= 0, gwnongw=0, gwbe=0, gwrfcoh=0, gwhub=0, gwtotal=0;

		if (mapNotNull(sapStatisticsMap)){

			if ( objectNotNull(sapStatisticsMap.get(GWTOTAL)) ){
				gwtotal= getSapStatistics(sapStatisticsMap, GWTOTAL);
				if (log.isDebugEnabled()){
					log.debug(GWTOTAL+"="+gwtotal);}
			}else{ if (log.isDebugEnabled()){
				log.debug(GWTOTALNULLOREMPTY);}
			}

			if ( objectNotNull(sapStatisticsMap.get(GWBE)) ){
				gwbe= getSapStatistics(sapStatisticsMap, GWBE);
				if (log.isDebugEnabled()){
					log.debug(GWBE+"="+gwbe);}
			}else{if (log.isDebugEnabled()){
				log.debug(GWBENULLOREMPTY);}	
			}

			if ( objectNotNull(sapStatisticsMap.get(GWAPP)) ){
				gwapp= getSapStatistics(sapStatisticsMap, GWAPP);
				if (log.isDebugEnabled()){
					log.debug(GWAPP+"="+gwapp);}
			}else{if (log.isDebugEnabled()){
				log.debug(GWAPPNULLOREMPTY);}
			}

			if ( objectNotNull(sapStatisticsMap.get(GWNONGW)) ){
				gwnongw= getSapStatistics(sapStatisticsMap, GWNONGW);
				if (log.isDebugEnabled()){
					log.debug(GWNONGW+"="+gwnongw);}
			}else{if (log.isDebugEnabled()){
				log.debug(GWNONGWNULLOREMPTY);}
			}

			if ( objectNotNull(sapStatisticsMap.get(GWRFCOH)) ){
				gwrfcoh= getSapStatistics(sapStatisticsMap, GWRFCOH);
				if (log.isDebugEnabled()){
					log.debug(GWRFCOH+"="+gwrfcoh);}
			}else{if (log.isDebugEnabled()){
				log.debug(GWRFCNULLOREMPTY);}
			}

		}else{ if (log.isDebugEnabled()){
			log.debug(SAPSTATMAPOREMPTY);}
		}

		//gwHubTime =gwTotal - ((gwbe + overhead)+ gwApp) <<<overhead=(gwRfcOh + nongw)>>>
		gwhub = gwtotal-((gwbe + gwrfcoh)+ gwapp + gwnongw); 

		if (log.isDebugEnabled()){
			log.debug(GWHUB+"="+gwhub);
			log.debug("SapStatisticsProvider:getGatewayGubTime(Map<String, Object> sapStatisticsMap) End");}
		return gwhub;

	}

	/**
	 * 			This is a wrapper method that returns the value corresponding to the key as long
	 * 			
	 * 			@param	sapStatisticsMap	Map object of SAP Statistics
	 * 			@param 	key corresponding to the value in sapStatisticsMap	
	 * @_return SAP statistics value corresponding to key.	
	 */
	public long getSapStatistics(Map<String, Object> sapStatisticsMap, String key){
		// Values must be boxed Long. An Integer throws ClassCastException, and a null value throws
		// NullPointerException on unboxing.
		return (long) sapStatisticsMap.get(key);
	}

	/**
	 * 
	 * 			@param	odataContext
	 * 			@param	sapStatisticsMap
	 * 			This method removes the entry corresponding to the key in odataContext 
	 *  		and sets the map in a defined ODataContext parameter
	 */

	public void updateSapStatisticsInODataContext(ODataContext odataContext, Map<String, Object> sapStatisticsMap) {
		//Remove Key Value pair
		odataContext.removeParameter(SAPSTATISTICS);
		//Add Key Value pair
		odataContext.setParameter(SAPSTATISTICS, sapStatisticsMap);
	}

	/**
	 * 			@param	odataContext
	 * 			@param	sapStatisticsMap
	 * 			This method removes the entry corresponding to the key in odataContext 
	 *  		and sets the map in a defined ODataContext parameter
	 */

	public void updateSapStatisticsInODataContextForXsa(ODataContext odataContext, Map<String, Object> sapStatisticsMap){

		//Remove Key Value pair
		odataContext.removeParameter(SAPSTATS);

		//Add Key Value pair
		odataContext.setParameter(SAPSTATS, sapStatisticsMap);
	}


	/**
	 * 			This method converts the map to String 
	 * 			@param	odataContext	Object with modified sap statistics map
	 * @_return	Key-Value in String format	
	 */

	public String getSapStatisticsHeaderResponseValue(ODataContext odataContext){

		// Requires updateSapStatisticsInODataContext to have run. A missing parameter makes size()
		// throw NullPointerException.
		Map<String, Object> sapStatMap =	(Map<String, Object>) odataContext.getParameter(SAPSTATISTICS);

		StringBuilder sapStatistics = new StringBuilder();

		String sapStatisticsValue = "";

		if (sapStatMap.size()>0){

			for (Map.Entry<String, Object> entry : sapStatMap.entrySet()) {
				// Pairs follow the map's iteration order. The trailing comma is cut below, so
				// {fw=75, app=20} becomes "fw=75,app=20" and an empty map gives "".
				sapStatistics.append(entry.getKey()+ "=" + entry.getValue()+ ",");
			}
		}
		if (sapStatistics.length()>0){
			sapStatisticsValue = sapStatistics.deleteCharAt(sapStatistics.length() -1).toString();
		}

		return sapStatisticsValue;
	}

	/**
	 * 			This method converts the map to String for Xsa
	 * 			@param	odataContext	Object with modified sap statistics map
	 * @_return	Key-Value in String format	
	 */

	public String getSapStatisticsHeaderResponseValueForXsa(ODataContext odataContext){

		// Requires updateSapStatisticsInODataContextForXsa to have run first, with a non-null map.
		Map<String, Object> sapStatMap =	(Map<String, Object>) odataContext.getParameter(SAPSTATS);
		StringBuilder sapStatistics = new StringBuilder();
		String sapStatisticsValue = "";

		if (sapStatMap.size()>0){

			for (Map.Entry<String, Object> entry : sapStatMap.entrySet()) {
				sapStatistics.append(entry.getKey() + "=" + entry.getValue() + ",");				
			}
		}

		if (sapStatistics.length()>0){
			sapStatisticsValue = sapStatistics.deleteCharAt(sapStatistics.length() -1).toString();
		}

		return sapStatisticsValue;
	}


	/**
	 * 			This method check if sap-statistics is set to true for current request 
	 * 			@param	context	Context information of OData request
	 * @_return	boolean condition to decide show or hide sap-statistics in response header	
	 */
	public boolean showSapStatisticsHeader (ODataContext context){

		boolean show = false;

		// A non-String value throws ClassCastException. Only the exact string "true" returns true,
		// so "TRUE" or "1" keep the header off.
		String sapStat = (String)context.getParameter(SHOWSAPSTAT);

		if (sapStat !=null && (!"".equals(sapStat)) && sapStat.length()>0 ){
			if (TRUE.equals(sapStat)){
				show = true;
			}
		}

		return show;
	}

	/**
	 *			This method checks if the Map Object is NOT null and not empty
	 *			@param	sapStatisticsMap
	 *			@_return	Boolean to define whether Map Object is null	
	 */	
	public boolean mapNotNull(Map<String, Object> sapStatisticsMap){

		// An empty map is treated the same as null, and callers then fall back to zero for every
		// value.
		if (sapStatisticsMap !=null && sapStatisticsMap.size() >0 ){

			return true;}
		else{
			return false;}

	}
	/**
	 *			This method checks if string expression is not null and not empty
	 *			@param	value
	 *			@_return	Boolean to define whether String Object is null	
	 */	

	public boolean stringNotNull(String value){
		if (value !=null && (!"".equals(value)) && value.length() >0 ){

			return true;}
		else{
			return false;}

	}

	/**
	 * Tests presence only; the value may still fail the Long cast in getSapStatistics.
	 */
	public boolean objectNotNull(Object object){

		if (object !=null ){

			return true;}
		else{
			return false;}
	}

	/**
	 * 
	 *  		This method sets the corresponding values
	 *  		to sap-statistics-scc in the odata response header.
	 *  
	 *  		@param context: ODataContext - The oData context
	 *  		@param sapStatSccMap : Map<String, Object>  - map holding the statistics details
	 *  		@param odataResponse: ODataResponse - The oData response
	 *  		@return the response with the header, or odataResponse itself when none is added
	 */
	public ODataResponse setSapStatisticsSccResponseHeader(ODataContext context, Map<String, Object> sapStatSccMap, ODataResponse odataResponse) {
		// Uses the same showSapStatistics flag as the other headers. A null map still adds the
		// header, with an empty value.
		if (showSapStatisticsHeader(context) && (objectNotNull(odataResponse)) ) {
			if (log.isDebugEnabled()){
				log.debug("Setting sap-statistics-scc");}
			odataResponse = ODataResponse.fromResponse(odataResponse).header(SAPSTATISTICSSCC , convertMapToString(sapStatSccMap)).build();
		}
		return odataResponse;
	}


	/**
	 * 
	 *  	This method converts the map entries to a comma separated string of key=value pairs.
	 *  
	 * 		@param mapValue : Map<String, Object> - map holding the statistics details
	 * 		@_return  String 
	 */

	public String convertMapToString(Map<String, Object> mapValue){

		StringBuilder stringValue = new StringBuilder();

		// A null map yields "" rather than throwing, unlike the two context-based builders above.
		if(mapValue !=null){
			for (Map.Entry<String, Object> value : mapValue.entrySet()){
				stringValue.append(value.getKey());
				stringValue.append("=");
				stringValue.append(value.getValue());
				stringValue.append(",");
			}
			if (stringValue.length()>0){
				stringValue = stringValue.deleteCharAt(stringValue.length() -1);
			}
			if (log.isDebugEnabled()){
				log.debug("value = "+ stringValue.toString());}
		}
		return stringValue.toString();
	}

}
