-- The table of JDBCFlowContextManager (data source assemble_flow_db): one row per stored flow
-- instance, its global-context data Java-serialized in context.
CREATE TABLE flow_instances (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    uri VARCHAR(1024) NOT NULL,
    state VARCHAR(16) NOT NULL,
    context BLOB,
    createdtime TIMESTAMP,
    lastmodified TIMESTAMP
)
