package com.sap.gateway.core.api.annotation;

import org.apache.olingo.odata2.api.edm.provider.DataServices;

/**
 * Where the hosting platform hands in the vocabulary annotations added to the metadata of every
 * service.
 */
public class AnnotationElementFacade {
	private static volatile AnnotationElementFacade instance;
	private final DataServices vocAnn;

	/**
	 * @param vocAnn holds the vocabulary annotations as its annotation elements
	 */
	public AnnotationElementFacade(DataServices vocAnn) {
		this.vocAnn = vocAnn;
	}

	public static void setInstance(AnnotationElementFacade facade) {
		instance = facade;
	}

	/**
	 * @return the facade, or null if no annotations were handed in
	 */
	public static AnnotationElementFacade getInstance() {
		return instance;
	}

	public DataServices getVocAnn() {
		return vocAnn;
	}
}
