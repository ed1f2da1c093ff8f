/*
 * Batch transaction controls for a data source: auto-commit, commit, rollback and close, plus a
 * batch-flow flag.
 */
package com.sap.gateway.v4.rt.api.internal;

public interface TransactionParams {
    void closeDataSourceForBatch();

    void setAutoCommitForDataSourceForBatch(boolean autoCommit);

    void commitDataSourceForBatch();

    void rollBackDataSourceForBatch();

    void setIsBatchFlow(boolean isBatchFlow);

    boolean isBatchFlow();
}
