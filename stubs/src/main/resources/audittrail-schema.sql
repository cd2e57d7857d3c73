-- Stands in for the process engine's audit-trail schema: the tables and columns that the
-- reporting code and the engine stand-ins read, for an embedded Derby database.
-- Times are epoch milliseconds (0 = not set). Statements end with ';' at the end of a line.

CREATE TABLE partition (
   oid BIGINT NOT NULL PRIMARY KEY,
   id VARCHAR(50)
);

CREATE TABLE domain (
   oid BIGINT NOT NULL PRIMARY KEY,
   id VARCHAR(50),
   partition BIGINT
);

CREATE TABLE wfuser_realm (
   oid BIGINT NOT NULL PRIMARY KEY,
   id VARCHAR(50),
   name VARCHAR(100),
   partition BIGINT
);

CREATE TABLE workflowuser (
   oid BIGINT NOT NULL PRIMARY KEY,
   realm BIGINT,
   account VARCHAR(50),
   firstName VARCHAR(100),
   lastName VARCHAR(100),
   eMail VARCHAR(150),
   description VARCHAR(255),
   validFrom BIGINT,
   validTo BIGINT
);

CREATE TABLE user_participant (
   workflowUser BIGINT NOT NULL,
   participant BIGINT NOT NULL
);

CREATE TABLE model (
   oid BIGINT NOT NULL PRIMARY KEY,
   partition BIGINT,
   validFrom BIGINT,
   validTo BIGINT,
   deploymentStamp BIGINT
);

CREATE TABLE string_data (
   oid BIGINT NOT NULL PRIMARY KEY,
   objectid BIGINT,
   data_type VARCHAR(50),
   data VARCHAR(1000)
);

CREATE TABLE process_definition (
   oid BIGINT NOT NULL,
   model BIGINT NOT NULL,
   id VARCHAR(100),
   name VARCHAR(100),
   description VARCHAR(255),
   PRIMARY KEY (oid, model)
);

CREATE TABLE activity (
   oid BIGINT NOT NULL,
   model BIGINT NOT NULL,
   id VARCHAR(100),
   name VARCHAR(100),
   description VARCHAR(255),
   processDefinition BIGINT,
   PRIMARY KEY (oid, model)
);

CREATE TABLE transition (
   oid BIGINT NOT NULL,
   model BIGINT NOT NULL,
   id VARCHAR(100),
   sourceActivity BIGINT,
   targetActivity BIGINT,
   PRIMARY KEY (oid, model)
);

CREATE TABLE participant (
   oid BIGINT NOT NULL,
   model BIGINT NOT NULL,
   type INTEGER,
   id VARCHAR(100),
   name VARCHAR(100),
   description VARCHAR(255),
   PRIMARY KEY (oid, model)
);

CREATE TABLE data (
   oid BIGINT NOT NULL,
   model BIGINT NOT NULL,
   id VARCHAR(100),
   name VARCHAR(100),
   description VARCHAR(255),
   PRIMARY KEY (oid, model)
);

CREATE TABLE structured_data (
   oid BIGINT NOT NULL,
   model BIGINT NOT NULL,
   data BIGINT,
   xpath VARCHAR(255),
   PRIMARY KEY (oid, model)
);

CREATE TABLE department (
   oid BIGINT NOT NULL PRIMARY KEY,
   id VARCHAR(100)
);

CREATE TABLE process_instance (
   oid BIGINT NOT NULL PRIMARY KEY,
   model BIGINT,
   processDefinition BIGINT,
   state INTEGER,
   startingUser BIGINT,
   startingActivityInstance BIGINT,
   rootProcessInstance BIGINT,
   scopeProcessInstance BIGINT,
   startTime BIGINT,
   terminationTime BIGINT
);

CREATE TABLE procinst_hierarchy (
   processInstance BIGINT NOT NULL,
   subProcessInstance BIGINT NOT NULL
);

CREATE TABLE activity_instance (
   oid BIGINT NOT NULL PRIMARY KEY,
   model BIGINT,
   activity BIGINT,
   processInstance BIGINT,
   state INTEGER,
   currentPerformer BIGINT,
   currentUserPerformer BIGINT,
   performedBy BIGINT,
   currentDepartment BIGINT,
   startTime BIGINT,
   lastModificationTime BIGINT
);

CREATE TABLE act_inst_history (
   processInstance BIGINT,
   activityInstance BIGINT NOT NULL,
   state INTEGER,
   fromTimestamp BIGINT,
   untilTimestamp BIGINT
);

CREATE TABLE trans_inst (
   oid BIGINT NOT NULL PRIMARY KEY,
   model BIGINT,
   transition BIGINT,
   source BIGINT
);

CREATE TABLE data_value (
   oid BIGINT NOT NULL PRIMARY KEY,
   model BIGINT,
   data BIGINT,
   processInstance BIGINT,
   type_key INTEGER,
   string_value VARCHAR(255),
   number_value BIGINT
);

CREATE TABLE structured_data_value (
   oid BIGINT NOT NULL PRIMARY KEY,
   processInstance BIGINT,
   xpath BIGINT,
   type_key INTEGER,
   string_value VARCHAR(255),
   number_value BIGINT
);

CREATE TABLE log_entry (
   oid BIGINT NOT NULL PRIMARY KEY,
   partition BIGINT,
   type INTEGER,
   code INTEGER,
   subject VARCHAR(255),
   stamp BIGINT,
   workflowUser BIGINT
);
