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
        // Null when the request or header is missing; a header that is no language tag (such as *)
        // gives a locale without a language.
        if(locale==null || locale.getLanguage().isEmpty()){
            locale = Locale.ENGLISH;
        }
        return locale;
    }
}
