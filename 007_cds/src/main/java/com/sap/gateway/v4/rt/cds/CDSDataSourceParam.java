/*
 * Supplies and caches a JDBC connection for the data provider and controls it during batch
 * processing. getConnection reuses the cached CDSConnectionWrapper while it is open; otherwise it
 * asks the CDSEdmProvider for a new connection and wraps it with the current batch flag. The batch
 * methods act on whatever getConnection returns, so they may open a new connection when the cached
 * one is closed.
 */
package com.sap.gateway.v4.rt.cds;

import com.sap.gateway.v4.rt.api.internal.TransactionParams;
import com.sap.gateway.v4.rt.cds.api.CDSDSParams;
import com.sap.gateway.v4.rt.cds.edm.CDSEdmProvider;
import com.sap.gateway.v4.rt.cds.wrapper.CDSConnectionWrapper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.olingo.commons.api.ex.ODataRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDSDataSourceParam implements CDSDSParams, TransactionParams {

	final static Logger logger = LoggerFactory.getLogger(CDSDataSourceParam.class);
	/**
	 * Raw connection last obtained from edmProvider; callers receive the wrapper around it, never
	 * this object.
	 */
	private Connection conn;
    private CDSEdmProvider edmProvider;
	private CDSConnectionWrapper connection;
    /**
     * Read only when getConnection builds a new wrapper, so changing it does not alter the flag of
     * a wrapper already cached.
     */
    private boolean isBatchFlow;

    public CDSDataSourceParam(CDSEdmProvider edmProvider) {
		super();
		this.edmProvider = edmProvider;
	}

	/**
	 * Each batch method turns the wrapper's batch flag off for its one call and then sets it to
	 * true, whatever it was before. SQL errors of a commit, rollback or auto-commit change are
	 * thrown, those of a close printed.
	 */
	public final void closeDataSourceForBatch() {
		try {
			CDSConnectionWrapper conn = (CDSConnectionWrapper) this.getConnection();
			conn.setBatchFlow(false);
			if(!conn.isClosed()){
				conn.close();
			}
			conn.setBatchFlow(true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	public final void setAutoCommitForDataSourceForBatch(boolean autoCommit) {
		try {
			CDSConnectionWrapper conn = (CDSConnectionWrapper) this.getConnection();
			conn.setBatchFlow(false);
			conn.setAutoCommit(autoCommit);
			conn.setBatchFlow(true);
			
		} catch (SQLException e) {
			throw new ODataRuntimeException(e);
		}
		
	}

	public final void commitDataSourceForBatch() {
		try {
			CDSConnectionWrapper conn = (CDSConnectionWrapper) this.getConnection();
			conn.setBatchFlow(false);
			conn.commit();
			conn.setBatchFlow(true);
			
		} catch (SQLException e) {
			throw new ODataRuntimeException(e);
		}
		
	}

	public final void rollBackDataSourceForBatch() {
		try {
			CDSConnectionWrapper conn = (CDSConnectionWrapper) this.getConnection();
			conn.setBatchFlow(false);
			conn.rollback();
			conn.setBatchFlow(true);
		} catch (SQLException e) {
			throw new ODataRuntimeException(e);
		}
		
	}

	@Override
	public final Connection getConnection() {
		try {
		
			// An open cached wrapper is returned without contacting edmProvider.
			if(connection!=null && !connection.isClosed()){
				logger.debug("-------------------------INITIALIZED CONNECTION OBTAINED------------------");
				return connection;
			}else {
				conn = edmProvider.getConnection();
				logger.debug("-------------------------CONNECTION INITIALIZED------------------");
				// If edmProvider returns null, no new wrapper is made, and the current value of
				// connection, possibly null, decides what is returned below.
				if(conn != null){
					connection = new CDSConnectionWrapper(conn,this.isBatchFlow);
				}
			}	
			if(connection != null){
				return connection;
			}else{
				logger.error("Connection object is null");
				return null;
			}
			
		} catch (SQLException e) {
			// Any SQLException from the open check or from edmProvider is logged and turned into a
			// null return.
			logger.error("Connection object is null",e);
			return null;
		}
	}

	public final void setIsBatchFlow(boolean isBatchFlow) {
		this.isBatchFlow = isBatchFlow;		
	}

	public final boolean isBatchFlow() {
		return isBatchFlow;
	}
}
