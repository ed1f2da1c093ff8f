/*
 * Olingo application exception whose message can be localized. Subclasses call the protected
 * constructors with a MessageKey. These constructors build the OData error code from the runtime
 * class's simple name and the key. getLocalizedMessage uses the same composite string to look up a
 * text in the library-exceptions-i18n bundle for the stored locale and formats it with the stored
 * parameters. When there is no key or no bundle, it returns the plain msg instead.
 */
package com.sap.gateway.v4.rt.api.exceptions;

import java.util.Formatter;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.olingo.server.api.ODataApplicationException;

public class OdataGateWayException extends ODataApplicationException {

	/**
	 * ResourceBundle resolves this base name on the class path with locale suffixes, for example
	 * library-exceptions-i18n_de.properties for German.
	 */
	protected static final String DEFAULT_SERVER_BUNDLE_NAME = "library-exceptions-i18n";
	/**
	 * Used for the bundle lookup when no locale was given, and appended to the missing-key text.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	
	private Locale locale;

	private String oDataErrorCode;

	private MessageKey messageKey;

	private Object[] parameters;

	private String msg;
	
    private OdataGateWayException(final String msg, final int httpStatusCode, final Locale locale, final String oDataErrorCode) {
        super(msg, httpStatusCode, locale, oDataErrorCode);
    }
    
    private OdataGateWayException(final String msg, final int httpStatusCode, final Locale locale, final Throwable cause, final String oDataErrorCode) {
        super(msg, httpStatusCode, locale, cause, oDataErrorCode);
    }
    
    private OdataGateWayException(final String msg, final int httpStatusCode, final Locale locale, final Throwable cause) {
        super(msg, httpStatusCode, locale, cause);
    }

    private OdataGateWayException(final String msg, final int httpStatusCode, final Locale locale) {
        super(msg, httpStatusCode, locale);
    }
	
    protected OdataGateWayException(final MessageKey messageKey, final String msg,
            final int httpStatusCode, final Locale locale) {
			super(msg, httpStatusCode, locale);
	        this.locale = locale;
	        this.messageKey = messageKey;
			this.msg = msg;
	        // getClass() is the runtime subclass, so a subclass FooException with key NOT_FOUND
	        // yields "FooException.NOT_FOUND". messageKey must be non-null here.
	        this.oDataErrorCode = this.getClass().getSimpleName() + '.' + messageKey.getKey();
	    }
		    
	protected OdataGateWayException(final MessageKey messageKey, final String msg,
			final int httpStatusCode, final Locale locale, final Throwable cause) {
		super(msg, httpStatusCode, locale, cause);
		this.locale = locale;
		this.messageKey = messageKey;
		this.msg = msg;
		this.oDataErrorCode = this.getClass().getSimpleName() + '.' + messageKey.getKey();
	}

	protected OdataGateWayException(final MessageKey messageKey, final String msg,
			final int httpStatusCode, final Locale locale, final Object[] parameters) {
		super(msg, httpStatusCode, locale);
		this.locale = locale;
		this.messageKey = messageKey;
		this.msg = msg;
		this.parameters = parameters;
		this.oDataErrorCode = this.getClass().getSimpleName() + '.' + messageKey.getKey();
	}

	protected OdataGateWayException(final MessageKey messageKey, final String msg,
			final int httpStatusCode, final Locale locale, final Throwable cause, final Object[] parameters ) {
		super(msg, httpStatusCode, locale, cause);
		this.locale = locale;
		this.messageKey = messageKey;
		this.msg = msg;
		this.parameters = parameters;
		this.oDataErrorCode = this.getClass().getSimpleName() + '.' + messageKey.getKey();
	}


	@Override
	public String getLocalizedMessage() {
		// Without a key the bundle is never touched.
		if (messageKey == null) {
			return msg;
		}
		// The bundle is looked up again on every call; nothing is cached in this class.
		final ResourceBundle bundle = createResourceBundle(locale);
		if (bundle == null) {
			return msg;
		} else {
			return buildMessage(bundle, locale, messageKey);
		}
	}

	/**
	 * Looks up the message for this exception's key in the given bundle and
	 * formats it with the parameters. If the key is missing from the bundle,
	 * a "Missing message for key" text is returned instead.
	 */
	private String buildMessage(ResourceBundle bundle, Locale locale, MessageKey messageKey) {
		String message = null;
		try {
			// Same composite string as oDataErrorCode, so bundle entries must be keyed by subclass
			// simple name plus key.
			message = bundle.getString(this.getClass().getSimpleName() + '.' + messageKey.getKey());
			StringBuilder builder = new StringBuilder();
			Formatter f = new Formatter(builder, locale);
			
			// Format specifiers in the bundle text are filled from parameters in order under the
			// given locale, for example "Entity %s not found" with {"Orders"} gives "Entity Orders
			// not found".
			f.format(message, this.parameters);
			f.close();
			return builder.toString();
		} catch (final MissingResourceException e) {
			 // For key X with the default English locale, this yields "Missing message for key
			 // 'X'!en".
			 return "Missing message for key '" + messageKey.getKey()
	                    + "'!" + DEFAULT_LOCALE;
		}

	}


	private ResourceBundle createResourceBundle(final Locale locale) {

		try {
			// getBundle tries fallback candidate locales before throwing MissingResourceException;
			// returning null makes getLocalizedMessage return msg.
			return ResourceBundle.getBundle(DEFAULT_SERVER_BUNDLE_NAME, (locale != null)? locale: DEFAULT_LOCALE);
		} catch (final MissingResourceException mre) {
			return null;
		}
	}

	/**
	 * Overrides the superclass getter, so it reports the composite code built in the keyed
	 * constructors, since those constructors pass no error code to super.
	 */
	public String getODataErrorCode() {
		return oDataErrorCode;
	}

	/**
	 * getKey supplies the suffix that is joined after the class simple name, both for the error
	 * code and for the bundle lookup.
	 */
	public interface MessageKey {
		String getKey();
	}

}
