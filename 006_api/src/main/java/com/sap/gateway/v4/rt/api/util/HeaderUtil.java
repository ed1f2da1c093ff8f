package com.sap.gateway.v4.rt.api.util;

import java.util.Locale;

import org.apache.olingo.server.api.ODataRequest;

public class HeaderUtil {
    public static Locale getlocale(ODataRequest odataRequest){
        Locale locale = null;
        // Pick locale from Accept-Language header.
        if(odataRequest!=null&&odataRequest.getHeader("Accept-Language")!=null){
            locale = Locale.forLanguageTag(odataRequest.getHeader("Accept-Language"));
        }
        // This is null only when the request or header is missing. forLanguageTag never returns
        // null, so a malformed header skips this fallback.
        if(locale==null){
            locale = Locale.ENGLISH;
        }
        return locale;
    }
}
