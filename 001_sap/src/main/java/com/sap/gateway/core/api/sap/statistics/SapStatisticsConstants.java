/*
 * Holds the map keys, header names, context parameter names and debug messages used by
 * SapStatisticsProvider. The provider reads gw* timings from a statistics map and writes derived
 * values back under hciodp, fw and app. It then stores the map in the context and emits it as
 * comma-separated key=value pairs, so changing a value changes the header text.
 */
package com.sap.gateway.core.api.sap.statistics;

public class SapStatisticsConstants {
	public static final String TOTAL = "total";
	/**
	 * Written by the provider as gwtotal - (gwapp + gwnongw); app receives gwapp's value
	 * unchanged, or null when gwapp is absent.
	 */
	public static final String FW = "fw";
	public static final String APP = "app";
	/**
	 * Default Constants
	 */

	public static final String GWTOTAL = "gwtotal";
	/**
	 * Stores gwtotal - (gwbe + nwoh + gwapp + gwnongw), with absent keys taken as 0; for example
	 * 100 - (40 + 5 + 30 + 10) = 15.
	 */
	public static final String GWHUB = "hciodp";
	public static final String GWRFCOH = "nwoh";
	/**
	 * Values under the gw* keys are cast straight to long, so a present value must be a Long.
	 */
	public static final String GWBE = "gwbe";
	public static final String GWAPP = "gwapp";
	public static final String GWNONGW = "gwnongw";
	public static final String GWBEWAIT = "gwbewait";
	public static final String GWAPPSUM = "gwappsum";
	/**
	 * GWP Constants
	 */
	public static final String GWRFCOHP = "nwohp";

	public static final String GWBEP = "gwbep";
	public static final String GWAPPP = "gwappp";
	public static final String GWNONGWP = "gwnongwp";
	public static final String GWBEWAITP = "gwbewaitp";
	public static final String GWAPPSUMP = "gwappsump";

	/**
	 * Other Constants
	 */
	public static final String SAPSTATISTICS = "sap-statistics-hciodp";
	public static final String SAPSTATISTICST = "sap-statistics-hciodp=true";
	public static final String SAPSTATISTICSF = "sap-statistics-hciodp=false";
	public static final String SAPSTATS = "sap-statistics";
	public static final String SAPSTATST = "sap-statistics=true";
	public static final String SAPSTATSF = "sap-statistics=false";
	public static final String SAPSTATSXSA_RESPONSE =	"sap-statistics-java";
	public static final String REQSTARTTIME = "reqStartTime";
    public static final String TRUE = "true";
	public static final String FALSE = "false";
	/**
	 * The response headers are added only when this context parameter equals exactly "true".
	 */
	public static final String SHOWSAPSTAT = "showSapStatistics";
	public static final String SAPSTATISTICSSCC = "sap-statistics-scc";
	public static final String EXT = "ext";
	public static final String REMOTECONN = "openRemoteConn";
	public static final String EXTP = "extp";
	public static final String REMOTECONNP = "openRemoteConnp";
	public static final String TOTALP = "totalp";
	public static final String GENERICDATAPROVIDER = "db";
	/**
	 * Same value as EXT, so both names address one map key.
	 */
	public static final String EXTENSIONDATAPROVIDER = "ext";
	public static final String SRVIMPLEMENTATION = "impl";
	public static final String SHOWSTATSFORBATCH = "showstatsforbatch";

	/**
	 * Loggging Constants
	 */
	public static final String GWBENULLOREMPTY = "gwbe was null or empty";
	/**
	 * Logged at debug level when the key is missing from the map.
	 */
	public static final String GWTOTALNULLOREMPTY ="gwtotal was null or empty";
	public static final String GWAPPNULLOREMPTY ="gwapp was null or empty";
	public static final String GWNONGWNULLOREMPTY ="gwnongw was null or empty";
	public static final String GWHUBNULLOREMPTY ="gwhub was null or empty";
	public static final String GWRFCNULLOREMPTY ="gwrfcoh was null or empty";
	public static final String SAPSTATMAPOREMPTY ="sapstatistics map was null or empty";

}
