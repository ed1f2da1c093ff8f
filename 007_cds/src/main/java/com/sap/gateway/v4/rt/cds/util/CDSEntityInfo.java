/*
 * Plain data holder with public fields and no behaviour; the lists and the map start empty, while
 * columns, applyTransformationsPerGroup and additionalColumns stay null until assigned.
 */
package com.sap.gateway.v4.rt.cds.util;

import com.sap.gateway.v4.rt.core.ApplyTransformationsPerGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.server.api.uri.UriParameter;

/**
 * 
 * Class to hold URL Entity with relevant data like key predicates ,navigations
 * in case of expands ,select options , order options
 *
 */
public class CDSEntityInfo {

	public EdmEntityType entity;

	public boolean iscollection;

	public boolean isFetchColumns;

	public boolean isExpandColumns;

	public boolean isPkinOrdeBy;

	public String association;

	/**
	 * Points to another CDSEntityInfo, so navigation steps form a chain of these holders.
	 */
	public CDSEntityInfo entityNavigated;

	public List<UriParameter> values = new ArrayList<UriParameter>();

	public List<CDSEntityInfo> entitiesExpanded = new ArrayList<CDSEntityInfo>();

	public List<CDSFilter> filters = new ArrayList<CDSFilter>();

	public List<String> selectOption = new ArrayList<String>();

	public List<String> orderBySeq = new ArrayList<String>();

	/**
	 * A HashMap keeps no order of its entries; the ordered list orderBySeq sits beside it.
	 */
	public Map<String, CDSOrderBy> orderby = new HashMap<String, CDSOrderBy>();
	
	public List<String> columns;
	
	public List<ApplyTransformationsPerGroup> applyTransformationsPerGroup;
	
	public List<String> additionalColumns;

}
