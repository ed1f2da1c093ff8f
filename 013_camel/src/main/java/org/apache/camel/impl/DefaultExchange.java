/*
 * Adapts the support exchange to the Exchange interface under the org.apache.camel.impl package by
 * wrapping one org.apache.camel.support.DefaultExchange and forwarding to it. Each method shown
 * makes exactly one call on that delegate and returns its result unchanged, with no checks,
 * conversion or state of its own. Messages, properties, the exception, rollback and route-stop
 * flags, the id and the creation time therefore all live in the inner object. Reading or writing
 * through this wrapper is the same as doing so on the delegate directly.
 */
package org.apache.camel.impl;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ExchangePropertyKey;
import org.apache.camel.Message;
import org.apache.camel.spi.UnitOfWork;

/**
 * The default implementation of {@link Exchange}
 *
 */
public class DefaultExchange implements Exchange {
    /**
     * The only state of the wrapper; it is assigned once in the constructor and not reassigned by
     * any code here.
     */
    private org.apache.camel.support.DefaultExchange defaultExchange;

    /**
     * Package-private, so only code in org.apache.camel.impl can build this wrapper, and the
     * delegate is bound to the given context at that point.
     */
    DefaultExchange(CamelContext context) {
        defaultExchange = new org.apache.camel.support.DefaultExchange(context);
    }

    /**
     * The inner exchange answers the request, so the result depends on what that object can be
     * adapted to, not on this wrapper.
     */
    public <T extends Exchange> T adapt(Class<T> type) {
        return defaultExchange.adapt(type);
    }

    public ExchangePattern getPattern() {
        return defaultExchange.getPattern();
    }

    public void setPattern(ExchangePattern pattern) {
        defaultExchange.setPattern(pattern);
    }

    /**
     * The overloads taking an ExchangePropertyKey pass the key through untouched, so lookups and
     * defaults follow the delegate's handling of keyed properties.
     */
    public Object getProperty(ExchangePropertyKey key) {
        return defaultExchange.getProperty(key);
    }

    public <T> T getProperty(ExchangePropertyKey key, Class<T> type) {
        return defaultExchange.getProperty(key, type);
    }

    public <T> T getProperty(ExchangePropertyKey key, Object defaultValue, Class<T> type) {
        return defaultExchange.getProperty(key, defaultValue, type);
    }

    public void setProperty(ExchangePropertyKey key, Object value) {
        defaultExchange.setProperty(key, value);
    }

    public Object removeProperty(ExchangePropertyKey key) {
        return defaultExchange.removeProperty(key);
    }


    /**
     * The String-named overloads are kept apart from the keyed ones above and forward the name as
     * given.
     */
    public Object getProperty(String name) {
        return defaultExchange.getProperty(name);
    }

    public Object getProperty(String name, Object defaultValue) {
        return defaultExchange.getProperty(name, defaultValue);
    }

    public <T> T getProperty(String name, Class<T> type) {
        return defaultExchange.getProperty(name, type);
    }

    public <T> T getProperty(String name, Object defaultValue, Class<T> type) {
        return defaultExchange.getProperty(name, defaultValue, type);
    }

    @Override
    public void setProperty(String name, Object value) {
        defaultExchange.setProperty(name, value);
    }

    public Object removeProperty(String name) {
        return defaultExchange.removeProperty(name);
    }

    /**
     * Both removeProperties forms hand the pattern and any exclusions straight to the delegate and
     * return its boolean unchanged.
     */
    public boolean removeProperties(String pattern) {
        return defaultExchange.removeProperties(pattern);
    }

    public boolean removeProperties(String pattern, String... excludePatterns) {
        return defaultExchange.removeProperties(pattern, excludePatterns);
    }

    public Map<String, Object> getProperties() {
        return defaultExchange.getProperties();
    }

    public Map<String, Object> getAllProperties() {
        return defaultExchange.getAllProperties();
    }

    public boolean hasProperties() {
        return defaultExchange.hasProperties();
    }

    /**
     * getIn, getMessage and their typed forms all read from the same delegate, so a message set
     * through one setter is seen by the matching getter.
     */
    @Override
    public Message getIn() {
        return defaultExchange.getIn();
    }

    public Message getMessage() {
        return defaultExchange.getMessage();
    }

    public <T> T getMessage(Class<T> type) {
        return defaultExchange.getMessage(type);
    }

    public void setMessage(Message message) {
        defaultExchange.setMessage(message);
    }

    public <T> T getIn(Class<T> type) {
        return defaultExchange.getIn(type);
    }

    public void setIn(Message in) {
        defaultExchange.setIn(in);
    }

    /**
     * Out-message access, including hasOut, reflects only the delegate's state, since no message
     * is stored here.
     */
    public Message getOut() {
        return defaultExchange.getOut();
    }

    public <T> T getOut(Class<T> type) {
        return defaultExchange.getOut(type);
    }

    public boolean hasOut() {
        return defaultExchange.hasOut();
    }

    public void setOut(Message out) {
        defaultExchange.setOut(out);
    }

    public Exception getException() {
        return defaultExchange.getException();
    }

    public <T> T getException(Class<T> type) {
        return defaultExchange.getException(type);
    }

    /**
     * The Throwable goes to the delegate as given, and isFailed below reads the delegate's status.
     */
    @Override
    public void setException(Throwable t) {
        defaultExchange.setException(t);
    }

    @Override
    public boolean isFailed() {
        return defaultExchange.isFailed();
    }

    public boolean isTransacted() {
        return defaultExchange.isTransacted();
    }

    public boolean isRouteStop() {
        return defaultExchange.isRouteStop();
    }

    public void setRouteStop(boolean routeStop) {
        defaultExchange.setRouteStop(routeStop);
    }

    public boolean isExternalRedelivered() {
        return defaultExchange.isExternalRedelivered();
    }

    /**
     * The rollback flags are plain pass-throughs; this wrapper keeps no separate copy that could
     * drift from the delegate.
     */
    public boolean isRollbackOnly() {
        return defaultExchange.isRollbackOnly();
    }

    public void setRollbackOnly(boolean rollbackOnly) {
        defaultExchange.setRollbackOnly(rollbackOnly);
    }

    public boolean isRollbackOnlyLast() {
        return defaultExchange.isRollbackOnlyLast();
    }

    public void setRollbackOnlyLast(boolean rollbackOnlyLast) {
        defaultExchange.setRollbackOnlyLast(rollbackOnlyLast);
    }

    public CamelContext getContext() {
        return defaultExchange.getContext();
    }

    /**
     * The delegate's copy is returned as is, without being wrapped in this class.
     */
    public Exchange copy() {
        return defaultExchange.copy();
    }

    public Endpoint getFromEndpoint() {
        return defaultExchange.getFromEndpoint();
    }

    public String getFromRouteId() {
        return defaultExchange.getFromRouteId();
    }

    public UnitOfWork getUnitOfWork() {
        return defaultExchange.getUnitOfWork();
    }

    public String getExchangeId() {
        return defaultExchange.getExchangeId();
    }

    /**
     * The id is stored in the delegate, so getExchangeId on either object returns it.
     */
    public void setExchangeId(String id) {
        defaultExchange.setExchangeId(id);
    }

    /**
     * The creation time comes from the delegate and was fixed when it was built.
     */
    public long getCreated() {
        return defaultExchange.getCreated();
    }

}
