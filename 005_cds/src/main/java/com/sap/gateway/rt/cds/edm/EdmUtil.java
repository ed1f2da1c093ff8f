/*
 * Loads the CDS artifacts of one context in a database container and sorts them into entities or
 * views, structured (complex) types, derived scalar types and cardinality associations. initialize
 * must be called after construction. It queries the artifact catalogue, checks that the name is a
 * context with no subcontext, collects short names of keyed artifacts along with warnings, and
 * then imports each artifact through the CDS import manager. Each imported artifact feeds the type
 * and association maps. Validation problems and catalogue query errors are logged and end
 * initialize early, leaving the type and association maps empty, while SQL errors during import
 * propagate to the caller.
 */
package com.sap.gateway.rt.cds.edm;

import com.sap.jds.cds.imp.CdsImportManager;
import com.sap.jds.cds.imp.CdsImporter;
import com.sap.jds.cds.imp.db.CdsDatabaseImporter;
import com.sap.jds.cds.model.CdsArtifact;
import com.sap.jds.cds.model.CdsArtifactKind;
import com.sap.jds.cds.model.CdsIdentifier;
import com.sap.jds.cds.model.assoc.CdsAssociation;
import com.sap.jds.cds.model.assoc.CdsCardinalityAssociation;
import com.sap.jds.cds.model.assoc.CdsEntityElement;
import com.sap.jds.cds.model.assoc.CdsForeignKeyAssociation;
import com.sap.jds.cds.model.assoc.CdsScalarTypeAssociation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdmUtil {

	Connection conn;
	String fullyQualifiedContext;
	String	containerName;
	/**
	 * Holds short artifact names (the last dot segment). After import, it is replaced by the names
	 * of non-structured artifacts only.
	 */
	HashSet<String> artifacts = new HashSet<String>();   
	private List<String> warnings = new ArrayList<String>();
	static final Logger logger = LoggerFactory.getLogger(EdmUtil.class);
	/**
	 * Keyed by short name for imported structured types, and by the target's entity name for
	 * structured types reached through elements.
	 */
	HashMap<String, CdsArtifact> complextypes =  new HashMap<String, CdsArtifact>();
	/**
	 * Keyed by the derived type's entity name, with the element that uses it as the value. A later
	 * element of the same type replaces the earlier one.
	 */
	HashMap<String, CdsEntityElement > scalartypes = new HashMap<String, CdsEntityElement>();
	HashMap<String, CdsArtifact> cdsArtifacts =  new HashMap<String, CdsArtifact>();
	/**
	 * Keyed by association name, so same-named associations from different artifacts overwrite
	 * each other.
	 */
	HashMap<String, CdsCardinalityAssociation> associations = new HashMap<String, CdsCardinalityAssociation>();

	//constructor to initialize the fullycontext and JDBC.
	public EdmUtil(Connection conn,String fullyQualifiedContext,String containerName){
		this.conn = conn;
		this.fullyQualifiedContext = fullyQualifiedContext;
		this.containerName = containerName;
	}

	//to check if data given in for context is valid 
	public void initialize() throws SQLException{

		// Set only when a CONTEXT row matches the requested name, compared case-insensitively.
		Boolean isContext = false;
		if(conn!=null)
		{
			// CDS_ARTIFACT_DEFINITION is used twice, so container and context are each bound
			// twice, in that order. Closing the statement closes its result set on every return.
			try (PreparedStatement stmt = conn.prepareStatement("SELECT ARTIFACT_KIND,ARTIFACT_NAME, "
						+ "CASE WHEN (ARTIFACT_NAME IN (SELECT DISTINCT ARTIFACT_NAME FROM CDS_ARTIFACT_DEFINITION(?,?) WHERE IS_KEY = 'TRUE')) THEN 'TRUE' ELSE 'FALSE' END AS C1 "
						+ "FROM CDS_ARTIFACT_DEFINITION(?,?) WHERE ARTIFACT_KIND = 'ENTITY' OR ARTIFACT_KIND = 'VIEW' OR ARTIFACT_KIND='CONTEXT' OR ARTIFACT_KIND='STRUCTURED_TYPE'")) {
				ResultSet resultSet = null;
				stmt.setString(1, containerName);
				stmt.setString(2, fullyQualifiedContext);
				stmt.setString(3, containerName);
				stmt.setString(4, fullyQualifiedContext);
				resultSet = stmt.executeQuery();		
				while (resultSet.next()) {
					if(resultSet.getString("ARTIFACT_KIND").compareToIgnoreCase("CONTEXT")==0)
					{
						// Any other CONTEXT row counts as a subcontext. The method stops at the
						// first one, before the collected warnings are logged.
						if(resultSet.getString("ARTIFACT_NAME").compareToIgnoreCase(fullyQualifiedContext) != 0 )
						{
							String error = "Context - " + fullyQualifiedContext + " has subcontext - " +
									resultSet.getString("ARTIFACT_NAME") + ". It cannot be published as OData Service";
							logger.error(error);
							return;
						}
						isContext = true;
					}
					else
					{
						String entity = resultSet.getString("ARTIFACT_NAME");
						// C1 is TRUE when the artifact has at least one key element. Structured
						// types are accepted without a key.
						if(resultSet.getString("C1").compareToIgnoreCase("TRUE")== 0 || resultSet.getString("ARTIFACT_KIND").compareToIgnoreCase("STRUCTURED_TYPE")==0)
						{
							if(resultSet.getString("ARTIFACT_KIND").compareToIgnoreCase("ENTITY")==0)
							{  
								// Entities are still accepted, but they carry this warning.
								warnings.add("Entity - " +  entity + " .Security Limitation: Data Control Language is not supported for entities.");
							}

							// Keeps only the last segment, e.g. "ctx.Orders" becomes "Orders".
							artifacts.add(entity.split(Pattern.quote("."))[(entity.split(Pattern.quote("."))).length - 1]);
						}
						else
						{
							warnings.add("Artifact " +entity.split(Pattern.quote("."))[(entity.split(Pattern.quote("."))).length - 1] + " not exposed since it doesn't have a primary key");
						}
					}
				}
				// Warnings are logged whether or not the checks below pass.
				printwarnings();	
				// A missing context row or zero accepted artifacts ends here, so no import runs.
				if(!isContext){
					String error = fullyQualifiedContext + " is not a context and cannot be published as OData Service";
					logger.error(error);
					return;
				}
				else if(artifacts.size()==0)
				{                               
					logger.error("No artifacts are available in the context - "+fullyQualifiedContext);
					return;

				}
			}
			catch (SQLException e) {
				// Catalogue query errors are logged and not rethrown.
				logger.error(e.getMessage(), e);
				return;
			}
		}
		else
		{
			logger.error("Connection object not initialised");

			return;
		}
		logger.debug("Number of artifacts initialized: " + artifacts.size());
		for(String s: artifacts){
			logger.debug("Artifact Name: " + s);
		}

		// Reached only after every check passed and at least one artifact was accepted.
		initilizeJDSArtifacts();

		return;
	}

	private void initilizeJDSArtifacts() throws SQLException{

		Statement stmtschema = conn.createStatement();
		// Makes the container the session's default schema before the importer runs, and the
		// statement is closed right after.
		stmtschema.execute("SET SCHEMA "+containerName);
		stmtschema.close();
		CdsImporter importer=new CdsDatabaseImporter(conn);
		CdsImportManager cim = new CdsImportManager ();
		cim.setImporter (importer);

		cdsArtifacts = new HashMap<String, CdsArtifact>();
		CdsArtifact artifact = null;
		Iterator<String> iter = artifacts.iterator();
		while(iter.hasNext()){ 
			String artifactname = iter.next();
			// Rebuilds the full name from context and short name, e.g. "a.ctx" and "Orders" give
			// "a.ctx.Orders".
			String fullartifactname = fullyQualifiedContext+"." + artifactname;
			CdsIdentifier cdsId = new CdsIdentifier(containerName, fullartifactname);
			logger.debug("Initializing artifact - " + fullartifactname);
			artifact = cim.imp(cdsId);
			// Structured types go to complextypes and all others to cdsArtifacts. Both kinds have
			// their elements and associations scanned.
			if(artifact.getArtifactKind() == CdsArtifactKind.STRUCTURED_TYPE)
			{
				complextypes.put(artifactname, artifact);
			}
			else
			{
				cdsArtifacts.put(artifactname,artifact); 
			}
			addComplexAndScalarTypes(artifact);
			addAssociations(artifact);

			logger.debug("Initialized artifact - " + fullartifactname);
		}

		// Drops structured type names, so getCDSArtifacts reports only the entries of
		// cdsArtifacts.
		artifacts = new HashSet<String>();
		artifacts.addAll(cdsArtifacts.keySet());

	}


	private void addComplexAndScalarTypes(CdsArtifact cdsArtifact)   {

		logger.debug("Intializing complex type - "+cdsArtifact.getEntityName());

		for (Iterator<CdsEntityElement> iterator = cdsArtifact.getEntityElements().iterator(); iterator.hasNext();) {
			CdsEntityElement property = iterator.next();
			if(property instanceof CdsForeignKeyAssociation)
			{
				// Foreign key elements pointing to a structured type record that type and scan its
				// elements in turn, so nested structured types are collected too.
				if(((CdsForeignKeyAssociation)property).getTarget().getArtifactKind().compareTo(CdsArtifactKind.STRUCTURED_TYPE)==0)
				{
					complextypes.put(((CdsForeignKeyAssociation)property).getTarget().getEntityName(), ((CdsForeignKeyAssociation)property).getTarget());
					addComplexAndScalarTypes(((CdsForeignKeyAssociation)property).getTarget());
				}

			}
			else if(property instanceof CdsScalarTypeAssociation)
			{
				// Scalar elements count only when their target is a derived type. The element is
				// stored, not the target.
				if(((CdsScalarTypeAssociation)property).getTarget().getArtifactKind().compareTo(CdsArtifactKind.DERIVED_TYPE)==0)
				{
					scalartypes.put(((CdsScalarTypeAssociation)property).getTarget().getEntityName(), property);
				}
			}
		}
	}

	private void addAssociations(CdsArtifact cdsArtifact) {
		for (Iterator<CdsAssociation> iterator = cdsArtifact.getAssociations().iterator(); iterator.hasNext();) {
			CdsAssociation association = iterator.next();
			if(association instanceof CdsCardinalityAssociation)
			{
				// Only cardinality associations whose target is an entity or a view are kept.
				if(association.getTarget().getArtifactKind().compareTo(CdsArtifactKind.ENTITY)==0 || association.getTarget().getArtifactKind().compareTo(CdsArtifactKind.VIEW)==0)
				{
					CdsCardinalityAssociation cardinalityAssociation = (CdsCardinalityAssociation) association;
					associations.put(cardinalityAssociation.getName(), cardinalityAssociation); 
				}
			}
		}
	}

	public List<String> getWarnings(){
		return warnings;
	}
	/**
	 * Returns the live set. initialize replaces this set, so a reference taken before initialize
	 * goes stale.
	 */
	public HashSet<String> getCDSArtifacts(){
		return artifacts;
	}
	public HashMap<String, CdsArtifact> getJDSArtifacts(){
		return cdsArtifacts;
	}
	public HashMap<String, CdsArtifact> getComplexTypes(){
		return complextypes;
	}
	public HashMap<String, CdsEntityElement> getScalarTypes(){
		return scalartypes;
	}
	public HashMap<String, CdsCardinalityAssociation> getAssociations(){
		return associations;
	}
	private void printwarnings(){
		// Logs each collected warning at warn level, in the order it was added.
		for(int i=0;i<warnings.size();i++){
			logger.warn(warnings.get(i));
		}
	}
}
