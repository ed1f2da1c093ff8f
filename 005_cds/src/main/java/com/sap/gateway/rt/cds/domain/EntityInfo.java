/*
 * Holds the parsed shape of one query on an entity: its columns, filters, selected names,
 * ordering, grouping, paging levels and parameters, plus links to related entities through
 * navigation, expansion and a target. Most members are plain getters and setters, and most
 * collection fields start as empty lists or maps that callers can fill through the getters. Only
 * getKeyColumns and getColumnByName hold logic. Both walk a column list passed in by the caller
 * and descend into the sub-columns of a Complex column.
 */
package com.sap.gateway.rt.cds.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class EntityInfo {
	private String fqName;
	private List<Column> columns=new ArrayList<Column>();
	private boolean iscollection;
	private boolean isFetchColumns;
	private String entityName;
	private EntityInfo targetEntityInfo;
	private String parententityName;
	private EntityInfo entityNavigated;
	private List<EntityInfo> entitiesExpanded= new ArrayList<EntityInfo>();
	private List<Filter> filters= new ArrayList<Filter>();
	private List<String> selectOption= new ArrayList<String>();
	private List<String> orderBySeq = new ArrayList<String>();
	/**
	 * Ordering is kept twice: orderBySeq is a list, while orderby is a HashMap keyed by string and
	 * keeps no order of its own.
	 */
	private Map<String,OrderBy> orderby = new HashMap<String,OrderBy>();
	/**
	 * Null until getKeyColumns first runs, then filled by it and reused while it is non-empty.
	 */
	private List<Column> keyColumns;
	private List<String> groupBy = new ArrayList<String>();
	private List<String> having = new ArrayList<String>();
	private boolean countStar=false;
	private boolean isMediaURL=false;
	/**
	 * There is no setter, so callers fill the map returned by getParameters.
	 */
	private Map<String,String> parameters =new HashMap<String,String>();
	private long leveltop;
	private long levelSkip;
	
	public List<Column> getColumns() {
		return columns;
	}
	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}
	public boolean isIscollection() {
		return iscollection;
	}
	public void setIscollection(boolean iscollection) {
		this.iscollection = iscollection;
	}
	public boolean isFetchColumns() {
		return isFetchColumns;
	}
	public void setFetchColumns(boolean isFetchColumns) {
		this.isFetchColumns = isFetchColumns;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public EntityInfo getTargetEntityInfo() {
		return targetEntityInfo;
	}
	/**
	 * Returns this, so unlike the other setters it can be chained.
	 */
	public EntityInfo setTargetEntityInfo(EntityInfo targetEntityInfo) {
		this.targetEntityInfo = targetEntityInfo;
		return this;
	}
	public String getParententityName() {
		return parententityName;
	}
	public void setParententityName(String parententityName) {
		this.parententityName = parententityName;
	}
	public EntityInfo getEntityNavigated() {
		return entityNavigated;
	}
	public void setEntityNavigated(EntityInfo entityNavigated) {
		this.entityNavigated = entityNavigated;
	}
	public List<EntityInfo> getEntitiesExpanded() {
		return entitiesExpanded;
	}
	public void setEntitiesExpanded(List<EntityInfo> entitiesExpanded) {
		this.entitiesExpanded = entitiesExpanded;
	}
	public List<Filter> getFilters() {
		return filters;
	}
	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}
	public List<String> getSelectOption() {
		return selectOption;
	}
	public void setSelectOption(List<String> selectOption) {
		this.selectOption = selectOption;
	}
	public List<String> getOrderBySeq() {
		return orderBySeq;
	}
	public void setOrderBySeq(List<String> orderBySeq) {
		this.orderBySeq = orderBySeq;
	}
	public Map<String, OrderBy> getOrderby() {
		return orderby;
	}
	public void setOrderby(Map<String, OrderBy> orderby) {
		this.orderby = orderby;
	}
	public String getFqName() {
		return fqName;
	}
	public void setFqName(String fqName) {
		this.fqName = fqName;
	}
	
	//return the primary key for an entity
	public List<Column> getKeyColumns(List<Column> columns){
		// A non-empty result is cached for this entity's columns; an empty result is rebuilt on
		// every call.
		if(keyColumns!=null && !keyColumns.isEmpty())
			return keyColumns;
		else{
			// The column list passed in is scanned, not the columns field. Once a non-empty result
			// is cached, it is returned even when a later call passes a different list.
			keyColumns = new ArrayList<Column>();
			if(columns!=null && !columns.isEmpty()){
				for(int i=0;i<columns.size();i++)
					if(columns.get(i).ispKey()){
						// A Complex key column adds its own key sub-columns instead of itself. A
						// fresh EntityInfo is used so this instance's cache does not answer the
						// nested call. Example: a key complex column with sub-columns a (key) and
						// b (not key) adds only a.
						if(columns.get(i).getType() == ColumnType.Complex)
							keyColumns.addAll(new EntityInfo().getKeyColumns(columns.get(i).getComplexCols()));
						else
							keyColumns.add(columns.get(i));
					}
			}
			return keyColumns;
		}
	}
	
	//get the column based on Column Name; dotted names resolve into complex columns
	public Column getColumnByName(String columnName,List<Column> columns){
		// Stays null when no column in the list has the name. For a single-part name, that null is
		// the result.
		Column column=null;
		// The dot is quoted because split takes a regex. Example: "addr.city" splits into
		// ["addr","city"]. The first column named "addr" is taken, then the method recurses with
		// "city" over addr's complex sub-columns.
		String[] colParts=columnName.split(Pattern.quote("."));
		if(columns!=null && !columns.isEmpty()){
			// The first column with an exactly equal name wins, so later duplicates are never
			// reached.
			for(int i=0;i<columns.size();i++)
				if(columns.get(i).getName().equals(colParts[0])){
					column=columns.get(i);
					break;
				}
		}
		if(colParts.length>1)
			return getColumnByName(columnName.substring((colParts[0]+'.').length()),column.getComplexCols());
		else
			return column;
	}
	
	public List<String> getGroupBy() {
		return groupBy;
	}
	public void setGroupBy(List<String> groupBy) {
		this.groupBy = groupBy;
	}
	public List<String> getHaving() {
		return having;
	}
	public void setHaving(List<String> having) {
		this.having = having;
	}
	public void setCountStar(boolean countStar) {
		this.countStar = countStar;
	}
	public boolean isCountStar() {
		return countStar;
	}
	public boolean isMediaURL() {
		return isMediaURL;
	}
	public void setMediaURL(boolean isMediaURL) {
		this.isMediaURL = isMediaURL;
	}
	public Map<String, String> getParameters() {
		return parameters;
	}
	public long getLeveltop() {
		return leveltop;
	}
	public void setLeveltop(long leveltop) {
		this.leveltop = leveltop;
	}
	public long getLevelSkip() {
		return levelSkip;
	}
	public void setLevelSkip(long levelSkip) {
		this.levelSkip = levelSkip;
	}
}
