/*
 * Turns JDBC result set rows into Olingo entities, merging consecutive rows that share key values
 * into one entity so that joined rows for an expand fill that entity's inline navigation data.
 * Each row is first copied into a label-keyed map. prepEntity then builds or updates the entity
 * for the last navigated entity info and recurses into every expanded entity info with the same
 * row. toEntityCollection gathers all rows at once, while toEntity returns one finished entity per
 * call and keeps its collection and previous row in fields between calls. Entity ids come from
 * buildLocation, and skip, top and count state for expanded collections lives in two maps keyed by
 * parent id plus navigation name, which last as long as the processor.
 */
package com.sap.gateway.v4.rt.cds;

import com.sap.gateway.rt.cds.domain.Column;
import com.sap.gateway.rt.cds.domain.ColumnType;
import com.sap.gateway.rt.cds.domain.EntityInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.core.Encoder;
import org.apache.olingo.commons.core.edm.primitivetype.EdmPrimitiveTypeFactory;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.apache.olingo.server.api.ODataRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultSetProcessor {
	/**
	 * Between toEntity calls this holds only the entity still being filled, if any; setEcStream
	 * can replace it.
	 */
	private EntityCollection ecStream=new EntityCollection();  //used for streaming records one by one
	private Entity completeStreamEntity;
	/**
	 * Row read last by toEntity, compared with the next row's key values when the last entity has
	 * no id.
	 */
	Map<String, Object> prevSingleResultSetRowForStream=null;
	private Boolean isFirstRow=true;
	/**
	 * Set once toEntity has run out of rows; isFirstRow turns false after toEntity reads its first
	 * row.
	 */
	private Boolean isLastRow=false;
	/**
	 * Prefix of every entity id; without a request it stays null and ids start with a slash and
	 * the entity name.
	 */
	private String baseUri;

	/**
	 * For each parent id plus navigation name, the ids of related entities withheld by skip; never
	 * cleared, so it carries over between calls on one processor.
	 */
	private Map<String, Set<URI>> prevSkippedHolder=new HashMap<String, Set<URI>>();
	/**
	 * For each parent id plus navigation name, every related entity id seen, which gives the
	 * inline count before skip and top apply.
	 */
	private Map<String, Set<URI>> countedHolder=new HashMap<String, Set<URI>>();

	static final Logger logger = LoggerFactory.getLogger(ResultSetProcessor.class);
	
	 public ResultSetProcessor(ODataRequest req)
     {
         if (req != null)
         {
             this.baseUri = req.getRawBaseUri();
         }
     }
	
	/**
	 * Reads every remaining row; a row whose keys match the last entity built merges into it, so
	 * several joined rows for one entity give one entity with several inline entries.
	 */
	public EntityCollection toEntityCollection(ResultSet rs, EntityInfo eInfo)
			throws SQLException, IOException {
		EntityCollection ec = new EntityCollection();
    	EntityInfo lastNavEnInfo=determineLastNavigatedEntityInfo(eInfo);
		// For a media URL the rows describe the requested entity, not the end of its navigation
		// chain.
		if (eInfo.isMediaURL()) //media url uses the requested entity itself
			lastNavEnInfo=eInfo;
		
		Map<String, Object> singleResultSetRow=null;
		Map<String, Object> prevSingleResultSetRow=null;
		while (rs.next()) {	
				singleResultSetRow = extractResultSetRow(rs, rs.getMetaData(),  rs.getMetaData().getColumnCount(),eInfo  );
				// prepEntity takes a merged entity out of ec before returning it, so adding it
				// here puts it back at the end exactly once.
				Entity entity = prepEntity(lastNavEnInfo, ec ,singleResultSetRow ,prevSingleResultSetRow);
				if(entity !=null )
				ec.getEntities().add(entity);
			// Kept for the key comparison of the next row.
			prevSingleResultSetRow=singleResultSetRow;
		}
		return ec;

	}

	
			
    /*Builds or updates the entity for the current row, including its expanded navigation entities.
     Expanded collections honour the skip and top values of the expanded entity info.*/

	private Entity prepEntity(EntityInfo eInfo,EntityCollection ec,Map<String, Object> singleResultSetRow ,Map<String, Object> prevSingleResultSetRow ) throws SQLException, IOException	{
		// Either the last entity of ec, already removed from it, or a fresh one.
		Entity entity = extractEntityFromCollection(ec, eInfo, singleResultSetRow, prevSingleResultSetRow);
		
		//SetType and properties if entity instance is present
		if (entity != null) {
		  
		//rows with a missing key value produce no entity
        List<Column> keyColumns = eInfo.getKeyColumns(eInfo.getColumns());
        // A null in any key column yields null, which callers treat as no entity at this level.
        if(keyColumns !=null && !keyColumns.isEmpty()) {
        for(Column col :keyColumns) {
        	if(singleResultSetRow.get(col.getDbaliasName())==null)
        		return null;
        }
        } 
		
	        entity.setType(eInfo.getFqName());
		//add properties not yet present
		for (int i = 0; i < eInfo.getColumns().size(); i++) {
			String propertyName = eInfo.getColumns().get(i).getAliasName() != null ? eInfo
				.getColumns().get(i).getAliasName() : eInfo.getColumns().get(i)
				.getName();
		if (entity.getProperty(propertyName) == null)
				entity.addProperty(getProperty(eInfo.getColumns().get(i), singleResultSetRow));
		}
		
		// id stays null when the type name is empty or the location cannot be built; expanded
		// collections below then ignore skip and top.
		String id = null;
		  if (eInfo.getFqName() != null  && ! eInfo.getFqName().isEmpty())
          {
              try
              {
                  id = buildLocation(eInfo, singleResultSetRow);
                  entity.setId(new URI(id));
              }
              catch(Exception e)
              {
            	  // On failure the entity may have no id, so extractEntityFromCollection falls
            	  // back to comparing the previous row's keys.
            	  e.printStackTrace(); 
              }
          }
		  // Taken out so the caller appends it as the last entry, which is where
		  // extractEntityFromCollection looks on the next row.
		  if(ec.getEntities().contains(entity)) {
          	ec.getEntities().remove(entity);
          }

		  
		if (!eInfo.getEntitiesExpanded().isEmpty()) {
			for (int i = 0; i < eInfo.getEntitiesExpanded().size(); i++) {	
				Link link;
	             // Reuses the link of a merged entity so its inline data keeps growing across
	             // rows.
	             if (entity.getNavigationLinks() != null && entity.getNavigationLink(eInfo.getEntitiesExpanded().get(i).getEntityName()) != null) {
					link=  entity.getNavigationLink(eInfo.getEntitiesExpanded().get(i).getEntityName()); 
	             }
				else {
				link = new Link();
				link.setTitle(eInfo.getEntitiesExpanded().get(i).getEntityName());
				}
				EntityCollection ecinLine=null;
	             // Get Collection of entities for expanded entity hence check expanded entity type collection
	             if (eInfo.getEntitiesExpanded().get(i).isIscollection())
	             {   if(link.getInlineEntitySet()!=null) {
	                 ecinLine = link.getInlineEntitySet();
	             } 
	 			else {
	 			ecinLine = new EntityCollection();
	 			}
	             }
	             else
	             {
	                 // For a single navigation the existing inline entity goes into a scratch
	                 // collection, so the recursive call can merge the row into it.
	                 ecinLine = new EntityCollection();
	      			if(link.getInlineEntity()!=null) {
	                 ecinLine.getEntities().add(link.getInlineEntity());
	             }
	             }
	             
	             // Expanded entity is a collection
	             if (eInfo.getEntitiesExpanded().get(i).isIscollection()) {
	            	 
	        			EntityInfo eInfoExpanded=eInfo.getEntitiesExpanded().get(i);
	        			Long levelSkip=eInfoExpanded.getLevelSkip();
	        			Long levelTop=eInfoExpanded.getLeveltop();
	        			// Without a parent id the key would be shared by every parent, so paging
	        			// is turned off.
	        			if( id==null  ) { 
	        				levelSkip=0l;
	        				levelTop=0l;
	            		}
	        			
	                    // Built by string concatenation, so a null id gives a key starting with
	                    // "null".
	                    String key=id+eInfoExpanded.getEntityName();
	                     
	                     if(prevSkippedHolder.get(key)==null) {
	                    	 prevSkippedHolder.put(key, new HashSet <URI> ());
	                    	 } 
	                     
	                     // The recursion builds the related entity, and its own expansions, from
	                     // the same row.
	                     Entity expandedEntity = prepEntity(eInfo.getEntitiesExpanded().get(i),ecinLine,singleResultSetRow ,prevSingleResultSetRow);
	                     // the count takes in every related entity, also those that skip and top leave out
	                     if (expandedEntity != null) {
	                    	 countedHolder.computeIfAbsent(key, k -> new HashSet<URI>()).add(expandedEntity.getId());
	                     }
	                     // Top only: with top 2 and A, B kept, a row for a new C sees size 2, 2+1
	                     // > 2, and C is dropped; a further row for B finds B removed by the
	                     // recursive call, sees 1+1, and B is added back.
	                     if (levelSkip==0 && levelTop >0) {
							  
							        if(! ecinLine.getEntities().contains(expandedEntity) && ecinLine.getEntities().size()+1 >levelTop) {
							           expandedEntity=null;
							           }
							}
	                     else if (levelSkip >0 && levelTop==0) { 
							  
							  	Set<URI> skippedEntities= prevSkippedHolder.get(key);
							  	// Skip check: the ids of the first levelSkip distinct entities are
							  	// recorded and withheld; a later row of one builds it anew. With
							  	// skip 2, the first two are held back, repeats of them are dropped,
							  	// and the third is kept.
							  	if(skippedEntities.size()<levelSkip) {
							  		skippedEntities.add(expandedEntity != null ? expandedEntity.getId() : null);
							  		expandedEntity=null; 
							  	}
							  	else if(expandedEntity != null && skippedEntities.contains(expandedEntity.getId())) { 
							  		expandedEntity=null; 
						        }
							  
							}
	                     else if (levelSkip >0 && levelTop >0) {
							  
							  	// Skip then top: ids are withheld as in the skip case, and once
							  	// skip is used up the top check counts only the entities kept in
							  	// ecinLine.
							  	Set<URI> skippedEntities=prevSkippedHolder.get(key);
							  	if(skippedEntities.size() < levelSkip) {               
							  		skippedEntities.add(expandedEntity != null ? expandedEntity.getId() : null);
							  		expandedEntity=null;
							  		}     			 
							  	else if(expandedEntity != null && skippedEntities.contains(expandedEntity.getId()) ) {
							  		   expandedEntity=null;
							       } 
							  	
							  	 else if(! ecinLine.getEntities().contains(expandedEntity) && ecinLine.getEntities().size()+1 >levelTop) {
							           expandedEntity=null;
							           }   
							}
	                   
	                   
	                   
	                   
	                   // Appending at the end keeps the entity where the next row's merge check
	                   // looks.
	                   if(expandedEntity !=null) {
		                	 if(!ecinLine.getEntities().contains(expandedEntity))
		 						ecinLine.getEntities().add(expandedEntity);
		                     }
		                     					
				   // Expansions without related entities add no link, so the parent shows no inline set for them.
				   if(!ecinLine.getEntities().isEmpty() || countedHolder.containsKey(key)) {
						   // The count is the size of the seen-id set, so with 5 related entities,
						   // skip 2 and top 2, ecinLine holds 2 entries while the count is 5.
						   link.setInlineEntitySet(ecinLine);
						   ecinLine.setCount(countedHolder.get(key).size());
						   // a link taken from a merged entity is there already
						   if (entity.getNavigationLink(link.getTitle()) != link)
							   entity.getNavigationLinks().add(link);
				     }
	             
	             
	               } else
	                 { //SingleEntity
	                   
	                     // Single navigation has no paging; a null result leaves the link
	                     // unchanged.
	                     Entity expandedEntity = prepEntity(eInfo.getEntitiesExpanded().get(i),ecinLine,singleResultSetRow ,prevSingleResultSetRow);
	                    	
		                     if(expandedEntity !=null) {
							link.setInlineEntity(expandedEntity);
							// a link taken from a merged entity is there already
							if (entity.getNavigationLink(link.getTitle()) != link)
								entity.getNavigationLinks().add(link);
		                     }
		    	                     }
	                   
			    }
			}
		}

		return entity; 
		
		
	}
	
	/*rs row if entity key columns matching then extract previously created entity instance
	  else return new entity instance so that we can keep adding properties for entity instance even if there are nested entities
	  Note : only the last entity in the collection is checked.
	  */
	private Entity extractEntityFromCollection(EntityCollection ec, EntityInfo eInfo,
                                               Map<String, Object> singleResultSetRow, Map<String, Object> prevSingleResultSetRow)
            throws SQLException {
        
        Entity prevEntity=null;
        
        // Only the last entity is compared, so rows for one entity must arrive together; rows of
        // one key split by another key give two entities.
        if(ec.getEntities() !=null && ec.getEntities().size() >0) {
        prevEntity=ec.getEntities().get(ec.getEntities().size()-1);
        
        //Keys for entity instance match with current row
        List<Column> keyColumns = eInfo.getKeyColumns(eInfo.getColumns());
        // Without key columns no row is ever merged.
        boolean entityFound= (keyColumns !=null && !keyColumns.isEmpty());
		if (entityFound && prevEntity.getId() != null) {
			// The previous row may belong to an entity that skip or top withheld, so the row's
			// keys are compared with those in the id of the last entity kept.
			try {
				// Compares the full location, so base URI and key formatting match only because
				// prepEntity builds the id the same way.
				entityFound = prevEntity.getId().toString().equals(buildLocation(eInfo, singleResultSetRow));
			} catch (Exception e) {
				entityFound = false;
			}
		} else if (entityFound) {
					// Fallback when the last entity has no id: every key value must equal the
					// previous row's.
					for(Column col :keyColumns) {
						if(!singleResultSetRow.get(col.getDbaliasName()).equals(prevSingleResultSetRow.get(col.getDbaliasName())))
								entityFound=false;
			        }
			      }
			     
		
		if (entityFound) {
	       	  ec.getEntities().remove(prevEntity); // remove the entity and add back again with update navigation collection
	       	 return prevEntity;
	       	 }
        
        }
		return new Entity(); // will be added to ec
	}

	
	
	/*follows the navigation chain and returns the last navigated entity info*/
	private EntityInfo determineLastNavigatedEntityInfo(EntityInfo eInfo) {
		// With no navigation the given info is returned; for A navigating to B navigating to C, C
		// is returned.
		EntityInfo lastNavEinfo=eInfo;
        while(lastNavEinfo.getEntityNavigated() !=null) {
        lastNavEinfo=lastNavEinfo.getEntityNavigated();
        }
		return  lastNavEinfo;
	}
	

	
	
	
	
	/**
	 * Copies one row into a map keyed by column label in column order; a label repeated later
	 * overwrites the earlier value.
	 */
	private Map<String, Object> extractResultSetRow(ResultSet rs, ResultSetMetaData meta, int count,EntityInfo eInfo) throws SQLException, IOException {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
	 
		for (int i = 0; i < count; i++) {
			int columnNumber = i + 1;
			
			String columnName = meta.getColumnLabel(columnNumber);
			
			int columnType = meta.getColumnType(columnNumber);
					
			if (columnType == Types.BLOB) {
				//read the blob data

				InputStream inputStream = rs.getBinaryStream(columnNumber);
				// A null stream still stores an empty byte array, not null.
				ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
				int reads = 0;
				
				if (inputStream != null)
				{
					try {
						// Reads one byte at a time until -1; the stream is closed before an
						// IOException is rethrown.
						reads = inputStream.read();
					} catch (IOException e) {
						inputStream.close();
						throw e;
					}

					while (reads != -1) {
				
						byteArray.write(reads);
				
						try {
							reads = inputStream.read();
						} catch (IOException e) {
							inputStream.close();
							throw e;
						}
					}
				
					inputStream.close();
				}
				
				row.put(columnName, byteArray.toByteArray());
				
			}  
			else if(columnType == Types.CLOB  || columnType == Types.NCLOB)
			{
                // CLOB values are read as strings
                row.put(columnName,rs.getString(columnNumber));
           }
			else if (columnType == Types.TIMESTAMP) {
				Calendar cal = Calendar.getInstance();
				// The calendar makes the driver interpret stored timestamps in UTC rather than the
				// JVM's default zone.
				cal.setTimeZone(TimeZone.getTimeZone("UTC")); //timestamps are read in UTC
				row.put(columnName, rs.getTimestamp(columnNumber, cal) );
			}
			else 
			row.put(columnName, rs.getObject(columnNumber));
		}
		return row;
	}
	 /**
	  * Builds one property from the row, looking the value up by db alias and falling back to the
	  * property name.
	  */
	 private Property getProperty(Column column, Map<String, Object> singleResultSetRow) throws SQLException, IOException
     {
	    String propertyName = column.getAliasName() != null?column.getAliasName():column.getName() ;
	    String dbaliasName= column.getDbaliasName() != null ?column.getDbaliasName():propertyName ;
         // A complex column reads no value of its own; each sub-column is built recursively from
         // the same row.
         if (column.getType() == ColumnType.Complex) {
             ComplexValue cv = new ComplexValue();
             List<Property> properties = cv.getValue();
             for (int j = 0; j < column.getComplexCols().size(); j++) {
                 properties.add(getProperty(column.getComplexCols().get(j), singleResultSetRow));
             }
             return new Property(null, propertyName, ValueType.COMPLEX, cv);
         }
          
         Object val = singleResultSetRow.get(dbaliasName);
         
         // The type name is compared case-insensitively with the full Edm name; other values, such
         // as 2 or "yes", become false.
         if(val !=null && (column.getColumnDataType() !=null) && (column.getColumnDataType().equalsIgnoreCase(EdmPrimitiveTypeKind.Boolean.getFullQualifiedName().getFullQualifiedNameAsString()))) {
       
        	 // Booleans come as Boolean, numbers or strings: true, "1" and "true" become true.
        	 val=val.toString().equals("1") || val.toString().equalsIgnoreCase("true"); 
        	 }
         
         else if(val !=null && (column.getColumnDataType() !=null) && (column.getColumnDataType().equalsIgnoreCase(EdmPrimitiveTypeKind.Stream.getFullQualifiedName().getFullQualifiedNameAsString()))) {
	        	 
        	  // Only stream values carry a type name on the property.
        	  return new Property(EdmPrimitiveTypeKind.Stream.getFullQualifiedName().getFullQualifiedNameAsString(), propertyName, ValueType.PRIMITIVE, val);
        	 }
         
         return new Property(null, propertyName, ValueType.PRIMITIVE, val);
     }

	
	 /**
	  * Returns one complete entity per call by reading rows until a row with different keys starts
	  * a second entity; the first is then removed and returned while the second stays in ecStream.
	  * When rows run out it sets isLastRow and returns the pending entity, or null. Each call must
	  * pass the same ResultSet.
	  */
	 public Entity toEntity(ResultSet rs, EntityInfo eInfo) throws SQLException, IOException {
    	    EntityInfo lastNavEnInfo=determineLastNavigatedEntityInfo(eInfo);
    	    
			Map<String, Object> singleResultSetRow=null;
    	    
    	    while(rs.next()) {
    	    	singleResultSetRow = extractResultSetRow(rs, rs.getMetaData(),  rs.getMetaData().getColumnCount(),eInfo  );
    	    	// Uses the stream fields so merging continues across calls.
    	    	Entity entity = prepEntity(lastNavEnInfo, ecStream ,singleResultSetRow ,prevSingleResultSetRowForStream);
    		   if(entity !=null ) // just to avoid spurious entities to be added to collection 
    		   ecStream.getEntities().add(entity);
    		   prevSingleResultSetRowForStream=singleResultSetRow;
    		   isFirstRow=false;
    		   // A second entity in ecStream means the first can receive no more rows.
    		   if(ecStream.getEntities().size()  >1 ) {   // check if collection has already more than 1 entity, then collection would be ready
    	    		 return ecStream.getEntities().remove(0);
    	     }else{
    	    	 // Debug output of the paging keys only.
    	    	 for(String s: prevSkippedHolder.keySet())
    	    	    logger.debug(s);
    	    	 logger.debug("----------------------");

				 }
    		}
    	    isLastRow=true;
    	     if(ecStream.getEntities().isEmpty()) return null;
    	     else
    	     return ecStream.getEntities().remove(0);
        }
	
	 
	 /*build the entity location as
	  * BaseURI/EntityName(KeyValue) for a single key or BaseURI/EntityName(Key1=Value1,Key2=Value2) for several keys*/

     private String buildLocation( EntityInfo eInfo, Map<String, Object> singleResultSetRow) throws EdmPrimitiveTypeException
     {
         StringBuilder location = new StringBuilder();
         if( this.baseUri != null)
         {
        	 location.append( this.baseUri );
         }
         // Only the last dot-separated part of the type name is used: ns.Orders gives /Orders.
         String[] nameparts = eInfo.getFqName().split(Pattern.quote("."));
         location.append( "/" ).append( nameparts[nameparts.length - 1] );

         int i =0;
         List<Column> keyColumns = eInfo.getKeyColumns(eInfo.getColumns());
         // With one key the value stands alone, Orders(5); with several each gets a name,
         // Orders(ID=5,Item_No=2), with dots in path names turned into underscores.
         boolean usename = keyColumns.size() > 1;
         location.append( "(" );
         for ( Column col : keyColumns )
         {
        	 
            if (i > 0) { location.append( "," ); }
            i++;
            
            if (usename) { location.append( col.getPathName().replaceAll(Pattern.quote("."), "_") ).append( "=" ); }

            String propertyType=col.getColumnDataType() ;
            Object propertyValue=singleResultSetRow.get(col.getDbaliasName()) ;
                  if(propertyType !=null ) {
                	  
                  if(propertyType.startsWith("Edm.")) {
                	  propertyType=propertyType.substring(4);
                	  }
                  // An unknown type name throws here; callers catch it and leave the id unset or
                  // treat the row as unmatched.
                  EdmPrimitiveTypeKind kind= EdmPrimitiveTypeKind.valueOf(propertyType);
                   // Formatted as nullable, with max length 4000, precision and scale 0, and
                   // unicode.
                   String value = EdmPrimitiveTypeFactory.getInstance( kind ).valueToString(propertyValue,true, 4000, 0, 0,true);
                    // string keys are URL-encoded and quoted
                   
                    if(kind == EdmPrimitiveTypeKind.String) {
                     // URL-encoded first, then quoted, so the value abc becomes 'abc'.
                     value = EdmString.getInstance().toUriLiteral( Encoder.encode( value ) );
                    }
             location.append(value);
                  }else {
                	  // Without a type the value's own string form is used.
                	  location.append(propertyValue);
                  }
         }
         location.append( ")" );
         return location.toString();
     }

	 
	/**
	 * Exposes the live streaming collection, not a copy.
	 */
	public EntityCollection getEcStream() {
		return ecStream;
	}

	public void setEcStream(EntityCollection ecStream) {
		this.ecStream = ecStream;
	}

	public Boolean getIsFirstRow() {
		return isFirstRow;
	}

	public void setIsFirstRow(Boolean isFirstRow) {
		this.isFirstRow = isFirstRow;
	}

	/**
	 * Becomes true only when toEntity finds no more rows; no method here resets it.
	 */
	public Boolean getIsLastRow() {
		   return isLastRow;
	}

	public void setIsLastRow(Boolean isLastRow) {
		this.isLastRow = isLastRow;
	}
	
	/**
	 * No method in this class assigns it; it is only set and read through these accessors.
	 */
	public Entity getCompleteStreamEntity() {
		return completeStreamEntity;
	}

	public void setCompleteStreamEntity(Entity completeStreamEntity) {
		this.completeStreamEntity = completeStreamEntity;
	}

}
