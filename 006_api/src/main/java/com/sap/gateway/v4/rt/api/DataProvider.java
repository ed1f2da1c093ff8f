/*
 * Contract between OData request handling and a data backend. Most methods take the parsed URI and
 * the original request, return entities, values or counts, and report failures as
 * ODataApplicationException. The collection reads return ReadResultType subclasses that carry
 * flags alongside the data. getDSParams, getTSParams, getStatistics and setLocale expose settings
 * for each backend.
 */
package com.sap.gateway.v4.rt.api;

import com.sap.gateway.v4.rt.api.internal.TransactionParams;
import com.sap.gateway.v4.rt.api.util.SAPStatistics;

import java.sql.Connection;
import java.sql.SQLClientInfoException;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.deserializer.DeserializerResult;
import org.apache.olingo.server.api.uri.UriInfo;

public interface DataProvider {

	int countEntitySet(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	ReadEntityResultType readEntity(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	Entity createEntity(UriInfo uriInfo, DeserializerResult payload, ODataRequest oReq) throws ODataApplicationException ;

	Entity updateEntity(UriInfo uriInfo, DeserializerResult payload, ODataRequest oReq) throws ODataApplicationException ;

	void deleteEntity(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	/**
	 * Returns the whole collection at once inside the result; readEntityCollectionIterator returns
	 * an Olingo EntityIterator instead, so entities can be produced one at a time.
	 */
	ReadEntityCollectionResultType readEntityCollection(UriInfo uriInfo, ODataRequest request)
			throws ODataApplicationException;

	ReadEntityCollectionIteratorResultType readEntityCollectionIterator(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException;

	Object handleActionGeneric(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	/**
	 * Boxed Boolean, so an implementation may return null; callers must check for null before
	 * unboxing it.
	 */
	Boolean isStreaming();

	Object readPrimitiveValue(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	Object readPrimitiveCollection(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	Object readPrimitive(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	Object readComplex(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	Object readComplexCollection(UriInfo uriInfo, ODataRequest oReq) throws ODataApplicationException ;

	/**
	 * Unlike the URI-driven methods, this method and readEntitySimple take metadata objects
	 * directly and declare no checked exception.
	 */
	EntityCollection getRelatedEntityData(Entity entity, EdmEntityType targetEntityType,
			EdmNavigationProperty edmNavigationProperty, ODataRequest request);

	EntityCollection readEntitySimple(EdmEntitySet edmEntitySet, ODataRequest request);

	DataSourceParams getDSParams();

	TransactionParams getTSParams();

	/**
	 * Boxed Long, so null is a possible return value.
	 */
	Long getPageSize(final UriInfo uriInfo);
	
	SAPStatistics getStatistics();

	void setLocale(Connection connection, ODataRequest oReq) throws SQLClientInfoException ;

}
