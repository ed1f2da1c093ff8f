package com.sap.gateway.core.api.util;

import com.sap.gateway.core.api.destination.ConnectivityConfigurationFacade;
import com.sap.gateway.core.api.destination.IConnectivityConfigProvider;
import com.sap.gateway.core.api.exception.IGWServiceException;
import com.sap.gateway.core.api.exception.TechnicalException;
import com.sap.gateway.core.api.srvrepo.IServiceInfo;
import com.sap.gateway.core.api.texts.MessageService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up destination properties through the connectivity configuration and maps an OData origin
 * to an assigned destination.
 */
public class DestinationInfoUtil {
  private static final String URL = "URL";

  private static final Logger logger = LoggerFactory.getLogger(DestinationInfoUtil.class);
  private static final String SAPCLIENT = "sap-client";
  private static final String SAPSID = "sap-sid";
  private static final String SAPSYSTEM = "sap-system";

  /**
   * 
   * @param destinationId
   *          the ID of the destination to check
   * @return
   * 
   *         - true if the URL of the supplied destination splits into more than three parts at "/"
   *         - or there is no sap-client field configured
   *         - or the connectivity configuration could not be fetched
   */
  public boolean isOldDestinationType(String destinationId) {
    String url = null;
    String client = null;

    try {
      // get connectivity configuration
      IConnectivityConfigProvider configuration =
          ConnectivityConfigurationFacade.getConnectivityConfig();
      url = configuration.getProperty(destinationId, URL);
      client = configuration.getProperty(destinationId, SAPCLIENT);
    } catch (TechnicalException e) {
      logger.error("Error while fetching connectivity configuration", e);
      // A failed configuration fetch counts as the old type, so callers get true instead of an
      // exception.
      return true;
    }

    String[] urlParts = url == null ? new String[0] : url.split("/");
    
    if (urlParts.length > 3) {
      return true;
    }
    
    // An empty client value counts the same as a missing one.
    if (client != null && client.length() > 0) {
      // this destination is most likely not of the old type
      return false;
    }
    
    return true;
  }

  /**
   * helper method for fetching the supplied property for the supplied destination
   * 
   * @param destinationId
   *          the ID of the destination
   * @param propertyName
   *          the name of the property
   * @return the property value
   */
  public static String getProperty(String destinationId, String propertyName) {
    String property = null;
    try {
      // get connectivity configuration
      IConnectivityConfigProvider configuration =
          ConnectivityConfigurationFacade.getConnectivityConfig();
      property = configuration.getProperty(destinationId, propertyName);

    } catch (TechnicalException e) {
      logger.error("Error while fetching connectivity configuration", e);
    }

    // Returns null when the fetch fails, so callers cannot tell that apart from a null value from
    // the provider.
    return property;
  }  
  
  /**
   * helper method for fetching all properties for the supplied destination
   *
   * @param destinationId
   *          the ID of the destination
   * @return a map of properties and values
   */
  public HashMap<String, String> getAllProperties(String destinationId) {
    // Always a new, non-null map, empty if the fetch fails; changes to it do not reach the
    // provider's own map.
    HashMap<String, String> properties = new HashMap<String, String>();

    try {
      // get connectivity configuration
      IConnectivityConfigProvider configuration =
          ConnectivityConfigurationFacade.getConnectivityConfig();
      properties.putAll(configuration.getAllProperties(destinationId));
    } catch (TechnicalException e) {
      logger.error("Error while fetching connectivity configuration", e);
    }

    return properties;
  }  
  
  /**
   * 
   * @param ctx
   *          - OData context
   * @param serviceInfo
   *          - used for error messages
   * @return destination, if any
   * @throws IGWServiceException
   */
  public String getDestinationForSidOrigin(ODataContext ctx, IServiceInfo serviceInfo)
      throws IGWServiceException {
    if (logger.isDebugEnabled()) {
      logger.debug("Started getDestinationForSidOrigin()");
    }

    // Note: Service already knows it is for a particular SID
    if (ctx.getParameter("GWaaSOrigin") != null) {
      String origin = ctx.getParameter("GWaaSOrigin").toString();

      // The parameter value is turned into text with toString, so any object type set under
      // GWaaSOrigin is accepted.
      return getDestinationForSid(origin, serviceInfo, ctx);
    }

    return null;
  }

  /**
   * Try to find a matching destination
   * 
   * @param origin
   *          - MockOrigin or Sid
   * @param serviceInfo
   *          - IServiceInfo
   * @param ctx
   *          - ODataContext
   * @return destination, if any
   * @throws IGWServiceException
   */
  public static String getDestinationForSid(String origin, IServiceInfo serviceInfo,
      ODataContext ctx) throws IGWServiceException {
    // Group 2 is the SID and group 3 the client digits: "sid(ABC.100)" gives "ABC" and "100". (.*)
    // is greedy, so "sid(A.B.100)" gives "A.B". find() matches anywhere in origin, no closing
    // parenthesis is needed, and "sid(ABC.)" gives an empty client.
    String originValue = "(sid\\((.*)\\.(\\d*))";
    Pattern originPattern = Pattern.compile(originValue);
    Matcher matcher = originPattern.matcher(origin);

    String client = null;
    String sid = null;
    List<String> assignedDests = serviceInfo.getDestinationNames();

    String message = null;

    if (matcher.find()) {
      String sidValue = matcher.group(2);
      String sidClient = matcher.group(3);

      if (sidValue != null && sidClient != null) {
        // Find the destination including required destination/HTTP properties
        // If there are mulitple destinations, pick the first one.
        if (logger.isDebugEnabled()) {
          logger.debug("Pattern matches for sid = " + origin + " sid = " + sidValue + " client = "
              + sidClient);
        }

        // Sorts the list returned by serviceInfo in place, so with several matches the
        // alphabetically first destination wins.
        Collections.sort(assignedDests);

        for (String destination : assignedDests) {
          // read properties for each destionation
          sid = getProperty(destination, SAPSID);
          client = getProperty(destination, SAPCLIENT);

          if (sid != null && client != null && sidValue.equals(sid) && sidClient.equals(client)) {
            // match
            ctx.setParameter(SAPSYSTEM, destination);

            if (logger.isDebugEnabled()) {
              logger.debug("Returning sid system: " + destination);
            }

            return destination;
          }
        }
      }

      // Reached when no destination has both the same SID and the same client.
      message = MessageService.getMessage("SID_CLIENTID_NOT_FOUND", serviceInfo.getServiceName());
    }
    else {
      // without a multi origin, the origin itself has to be an assigned destination
      if (ctx.getParameter("GWaaSMultiOrigin") == null) {
        for (String destination : assignedDests) {
          // Exact, case-sensitive comparison with the assigned destination names.
          if (destination.equals(origin)) {
            if (logger.isDebugEnabled()) {
              logger.debug("Returning origin: " + origin);
            }

            return origin;
          }
        }

        message =
            MessageService.getMessage("DESTINATION_NOT_FOUND", origin, serviceInfo.getServiceName());
      }
    }
    // 404
    throw new IGWServiceException(message, Locale.getDefault(), HttpStatusCodes.NOT_FOUND,
        "DESTINATION_NOT_FOUND");
  }
}
