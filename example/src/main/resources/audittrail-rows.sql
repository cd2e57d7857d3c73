-- Example audit trail: one partition, one deployed model (model.xml, oid 1) and the
-- instances of its two processes. The loader (ExampleAuditTrail) runs these statements after
-- audittrail-schema.sql and then stores model.xml into STRING_DATA.
-- Times are epoch milliseconds, UTC; the comment above each group gives them readably.
-- States: process instance 0 active, 1 aborted, 2 completed, 3 interrupted;
-- activity instance 1 active, 2 completed, 4 interrupted, 5 suspended, 6 aborted.
-- Data type keys: 5 Long, 8 String, 11 BigString (text in STRING_DATA, data_type 'data_value'),
-- 13 Object (structured data; its values are in structured_data_value).

-- partition, domain, realm, users (validFrom 2025-01-01) and their participants
INSERT INTO partition (oid, id) VALUES (1, 'default');

INSERT INTO domain (oid, id, partition) VALUES (1, 'default', 1);

INSERT INTO wfuser_realm (oid, id, name, partition) VALUES (1, 'default', 'Default Realm', 1);

INSERT INTO workflowuser (oid, realm, account, firstName, lastName, eMail, description, validFrom, validTo) VALUES (1, 1, 'alice', 'Alice', 'Adams', 'alice@example.com', 'Clerk', 1735689600000, 0);
INSERT INTO workflowuser (oid, realm, account, firstName, lastName, eMail, description, validFrom, validTo) VALUES (2, 1, 'bob', 'Bob', 'Brown', 'bob@example.com', 'Manager', 1735689600000, 0);
INSERT INTO workflowuser (oid, realm, account, firstName, lastName, eMail, description, validFrom, validTo) VALUES (3, 1, 'carol', 'Carol', 'Clark', 'carol@example.com', 'Clerk in Sales', 1735689600000, 0);

-- alice: Clerk; bob: Manager; carol: Clerk and Sales
INSERT INTO user_participant (workflowUser, participant) VALUES (1, 1);
INSERT INTO user_participant (workflowUser, participant) VALUES (2, 2);
INSERT INTO user_participant (workflowUser, participant) VALUES (3, 1);
INSERT INTO user_participant (workflowUser, participant) VALUES (3, 3);

-- the department of Sales
INSERT INTO department (oid, id) VALUES (1, 'North');

-- model 1, valid from 2026-01-01 00:00, deployed then
INSERT INTO model (oid, partition, validFrom, validTo, deploymentStamp) VALUES (1, 1, 1767225600000, 0, 1767225600000);

-- the elements of model.xml; oids are those of model 1
INSERT INTO process_definition (oid, model, id, name, description) VALUES (1, 1, 'OrderProcess', 'Order Process', 'Enter, check and ship an order');
INSERT INTO process_definition (oid, model, id, name, description) VALUES (2, 1, 'CreditCheck', 'Credit Check', 'Checks the credit limit');

INSERT INTO activity (oid, model, id, name, description, processDefinition) VALUES (1, 1, 'EnterOrder', 'Enter Order', 'Clerk enters the order', 1);
INSERT INTO activity (oid, model, id, name, description, processDefinition) VALUES (2, 1, 'CheckCredit', 'Check Credit', 'Runs the credit check', 1);
INSERT INTO activity (oid, model, id, name, description, processDefinition) VALUES (3, 1, 'ShipOrder', 'Ship Order', 'Sales ships the order', 1);
INSERT INTO activity (oid, model, id, name, description, processDefinition) VALUES (4, 1, 'RejectOrder', 'Reject Order', 'Sales rejects the order', 1);
INSERT INTO activity (oid, model, id, name, description, processDefinition) VALUES (5, 1, 'CheckLimit', 'Check Limit', 'Clerk checks the limit', 2);
INSERT INTO activity (oid, model, id, name, description, processDefinition) VALUES (6, 1, 'Approve', 'Approve', 'Manager approves', 2);

INSERT INTO transition (oid, model, id, sourceActivity, targetActivity) VALUES (1, 1, 'EnterToCheck', 1, 2);
INSERT INTO transition (oid, model, id, sourceActivity, targetActivity) VALUES (2, 1, 'CheckToShip', 2, 3);
INSERT INTO transition (oid, model, id, sourceActivity, targetActivity) VALUES (3, 1, 'CheckToReject', 2, 4);
INSERT INTO transition (oid, model, id, sourceActivity, targetActivity) VALUES (4, 1, 'LimitToApprove', 5, 6);

-- type 0 role, 1 organization
INSERT INTO participant (oid, model, type, id, name, description) VALUES (1, 1, 0, 'Clerk', 'Clerk', 'Enters and ships orders');
INSERT INTO participant (oid, model, type, id, name, description) VALUES (2, 1, 0, 'Manager', 'Manager', 'Approves credit');
INSERT INTO participant (oid, model, type, id, name, description) VALUES (3, 1, 1, 'Sales', 'Sales', 'Sales organization');

INSERT INTO data (oid, model, id, name, description) VALUES (1, 1, 'Amount', 'Amount', 'Order amount');
INSERT INTO data (oid, model, id, name, description) VALUES (2, 1, 'Order', 'Order', 'Customer and status of the order');
INSERT INTO data (oid, model, id, name, description) VALUES (3, 1, 'Notes', 'Notes', 'Free text notes');
INSERT INTO data (oid, model, id, name, description) VALUES (4, 1, 'Priority', 'Priority', 'Priority of the order: LOW, NORMAL or HIGH');

-- the xpaths of the structured data; '' is the value of the enumeration Priority itself
INSERT INTO structured_data (oid, model, data, xpath) VALUES (1, 1, 2, 'customer/name');
INSERT INTO structured_data (oid, model, data, xpath) VALUES (2, 1, 2, 'customer/city');
INSERT INTO structured_data (oid, model, data, xpath) VALUES (3, 1, 2, 'status');
INSERT INTO structured_data (oid, model, data, xpath) VALUES (4, 1, 4, '');

-- process instances; a credit check shares the data scope of its order process
-- 1: OrderProcess, completed, 4 hours, 2026-01-05 08:00 .. 2026-01-05 12:00
-- 2: CreditCheck under 1, completed, 2 hours, 2026-01-05 09:00 .. 2026-01-05 11:00
-- 3: OrderProcess, completed (rejected), 6 hours, 2026-01-06 08:00 .. 2026-01-06 14:00
-- 4: CreditCheck under 3, completed, 3 hours, 2026-01-06 10:00 .. 2026-01-06 13:00
-- 5: OrderProcess, active, 2026-01-07 09:00 .. -
-- 6: CreditCheck under 5, active, 2026-01-07 10:00 .. -
-- 7: OrderProcess, aborted after 2 hours, 2026-01-08 08:00 .. 2026-01-08 10:00
-- 8: OrderProcess, interrupted, 2026-01-09 08:00 .. -
-- 9: OrderProcess, completed, 4 hours, 2026-02-02 08:00 .. 2026-02-02 12:00
-- 10: CreditCheck under 9, completed, 2 hours, 2026-02-02 09:00 .. 2026-02-02 11:00
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (1, 1, 1, 2, 1, 0, 1, 1, 1767600000000, 1767614400000);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (2, 1, 2, 2, 1, 2, 1, 1, 1767603600000, 1767610800000);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (3, 1, 1, 2, 1, 0, 3, 3, 1767686400000, 1767708000000);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (4, 1, 2, 2, 1, 7, 3, 3, 1767693600000, 1767704400000);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (5, 1, 1, 0, 1, 0, 5, 5, 1767776400000, 0);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (6, 1, 2, 0, 1, 12, 5, 5, 1767780000000, 0);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (7, 1, 1, 1, 3, 0, 7, 7, 1767859200000, 1767866400000);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (8, 1, 1, 3, 1, 0, 8, 8, 1767945600000, 0);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (9, 1, 1, 2, 3, 0, 9, 9, 1770019200000, 1770033600000);
INSERT INTO process_instance (oid, model, processDefinition, state, startingUser, startingActivityInstance, rootProcessInstance, scopeProcessInstance, startTime, terminationTime) VALUES (10, 1, 2, 2, 3, 18, 9, 9, 1770022800000, 1770030000000);

-- every instance with itself and its sub-instances
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (1, 1);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (1, 2);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (2, 2);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (3, 3);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (3, 4);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (4, 4);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (5, 5);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (5, 6);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (6, 6);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (7, 7);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (8, 8);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (9, 9);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (9, 10);
INSERT INTO procinst_hierarchy (processInstance, subProcessInstance) VALUES (10, 10);

-- activity instances (activity oids: 1 EnterOrder, 2 CheckCredit, 3 ShipOrder, 4 RejectOrder,
-- 5 CheckLimit, 6 Approve; user oids: 1 alice, 2 bob, 3 carol; participant 2 Manager)
-- 1: EnterOrder by alice, 2026-01-05 08:00 .. 2026-01-05 09:00
-- 2: CheckCredit, runs 2, 2026-01-05 09:00 .. 2026-01-05 11:00
-- 3: CheckLimit by carol, 2026-01-05 09:00 .. 2026-01-05 10:00
-- 4: Approve by bob, 2026-01-05 10:00 .. 2026-01-05 11:00
-- 5: ShipOrder by carol, department North, 2026-01-05 11:00 .. 2026-01-05 12:00
-- 6: EnterOrder by alice, 2026-01-06 08:00 .. 2026-01-06 10:00
-- 7: CheckCredit, runs 4, 2026-01-06 10:00 .. 2026-01-06 13:00
-- 8: CheckLimit by carol, 2026-01-06 10:00 .. 2026-01-06 12:00
-- 9: Approve by bob, 2026-01-06 12:00 .. 2026-01-06 13:00
-- 10: RejectOrder by carol, department North, 2026-01-06 13:00 .. 2026-01-06 14:00
-- 11: EnterOrder by alice, 2026-01-07 09:00 .. 2026-01-07 10:00
-- 12: CheckCredit, active, runs 6, 2026-01-07 10:00 .. 2026-01-07 10:00
-- 13: CheckLimit by carol, 2026-01-07 10:00 .. 2026-01-07 11:00
-- 14: Approve, suspended since 12:00 in the worklist of Manager, 2026-01-07 11:00 .. 2026-01-07 12:00
-- 15: EnterOrder by carol, interrupted at 09:00, aborted at 10:00, 2026-01-08 08:00 .. 2026-01-08 10:00
-- 16: EnterOrder, interrupted since 09:00 in the worklist of alice, 2026-01-09 08:00 .. 2026-01-09 09:00
-- 17: EnterOrder by carol, 2026-02-02 08:00 .. 2026-02-02 09:00
-- 18: CheckCredit, runs 10, 2026-02-02 09:00 .. 2026-02-02 11:00
-- 19: CheckLimit by carol, 2026-02-02 09:00 .. 2026-02-02 10:00
-- 20: Approve by bob, 2026-02-02 10:00 .. 2026-02-02 11:00
-- 21: ShipOrder by carol, department North, 2026-02-02 11:00 .. 2026-02-02 12:00
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (1, 1, 1, 1, 2, 0, 0, 1, 0, 1767600000000, 1767603600000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (2, 1, 2, 1, 2, 0, 0, 0, 0, 1767603600000, 1767610800000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (3, 1, 5, 2, 2, 0, 0, 3, 0, 1767603600000, 1767607200000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (4, 1, 6, 2, 2, 0, 0, 2, 0, 1767607200000, 1767610800000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (5, 1, 3, 1, 2, 0, 0, 3, 1, 1767610800000, 1767614400000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (6, 1, 1, 3, 2, 0, 0, 1, 0, 1767686400000, 1767693600000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (7, 1, 2, 3, 2, 0, 0, 0, 0, 1767693600000, 1767704400000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (8, 1, 5, 4, 2, 0, 0, 3, 0, 1767693600000, 1767700800000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (9, 1, 6, 4, 2, 0, 0, 2, 0, 1767700800000, 1767704400000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (10, 1, 4, 3, 2, 0, 0, 3, 1, 1767704400000, 1767708000000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (11, 1, 1, 5, 2, 0, 0, 1, 0, 1767776400000, 1767780000000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (12, 1, 2, 5, 1, 0, 0, 0, 0, 1767780000000, 1767780000000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (13, 1, 5, 6, 2, 0, 0, 3, 0, 1767780000000, 1767783600000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (14, 1, 6, 6, 5, 2, 0, 0, 0, 1767783600000, 1767787200000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (15, 1, 1, 7, 6, 0, 0, 3, 0, 1767859200000, 1767866400000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (16, 1, 1, 8, 4, 0, 1, 0, 0, 1767945600000, 1767949200000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (17, 1, 1, 9, 2, 0, 0, 3, 0, 1770019200000, 1770022800000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (18, 1, 2, 9, 2, 0, 0, 0, 0, 1770022800000, 1770030000000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (19, 1, 5, 10, 2, 0, 0, 3, 0, 1770022800000, 1770026400000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (20, 1, 6, 10, 2, 0, 0, 2, 0, 1770026400000, 1770030000000);
INSERT INTO activity_instance (oid, model, activity, processInstance, state, currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime, lastModificationTime) VALUES (21, 1, 3, 9, 2, 0, 0, 3, 1, 1770030000000, 1770033600000);

-- state history: an active span per completed instance; an open span has untilTimestamp 0
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (1, 1, 1, 1767600000000, 1767603600000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (1, 2, 1, 1767603600000, 1767610800000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (2, 3, 1, 1767603600000, 1767607200000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (2, 4, 1, 1767607200000, 1767610800000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (1, 5, 1, 1767610800000, 1767614400000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (3, 6, 1, 1767686400000, 1767693600000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (3, 7, 1, 1767693600000, 1767704400000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (4, 8, 1, 1767693600000, 1767700800000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (4, 9, 1, 1767700800000, 1767704400000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (3, 10, 1, 1767704400000, 1767708000000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (5, 11, 1, 1767776400000, 1767780000000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (5, 12, 1, 1767780000000, 0);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (6, 13, 1, 1767780000000, 1767783600000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (6, 14, 1, 1767783600000, 1767787200000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (6, 14, 5, 1767787200000, 0);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (7, 15, 1, 1767859200000, 1767862800000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (7, 15, 4, 1767862800000, 1767866400000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (8, 16, 1, 1767945600000, 1767949200000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (8, 16, 4, 1767949200000, 0);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (9, 17, 1, 1770019200000, 1770022800000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (9, 18, 1, 1770022800000, 1770030000000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (10, 19, 1, 1770022800000, 1770026400000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (10, 20, 1, 1770026400000, 1770030000000);
INSERT INTO act_inst_history (processInstance, activityInstance, state, fromTimestamp, untilTimestamp) VALUES (9, 21, 1, 1770030000000, 1770033600000);

-- transitions taken (transition oids: 1 EnterToCheck, 2 CheckToShip, 3 CheckToReject, 4 LimitToApprove),
-- source = the activity instance left
INSERT INTO trans_inst (oid, model, transition, source) VALUES (1, 1, 1, 1);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (2, 1, 4, 3);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (3, 1, 2, 2);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (4, 1, 1, 6);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (5, 1, 4, 8);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (6, 1, 3, 7);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (7, 1, 1, 11);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (8, 1, 4, 13);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (9, 1, 1, 17);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (10, 1, 4, 19);
INSERT INTO trans_inst (oid, model, transition, source) VALUES (11, 1, 2, 18);

-- data values of the order processes (data oids: 1 Amount, 2 Order, 3 Notes, 4 Priority)
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (1, 1, 1, 1, 5, NULL, 100);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (2, 1, 2, 1, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (3, 1, 4, 1, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (4, 1, 1, 3, 5, NULL, 250);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (5, 1, 2, 3, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (6, 1, 4, 3, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (7, 1, 1, 5, 5, NULL, 500);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (8, 1, 2, 5, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (9, 1, 4, 5, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (10, 1, 1, 7, 5, NULL, 100);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (11, 1, 2, 7, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (12, 1, 4, 7, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (13, 1, 1, 8, 5, NULL, 100);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (14, 1, 2, 8, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (15, 1, 4, 8, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (16, 1, 1, 9, 5, NULL, 250);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (17, 1, 2, 9, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (18, 1, 4, 9, 13, NULL, 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (19, 1, 3, 1, 11, 'Delivery: leave the parcel at the back door.', 0);
INSERT INTO data_value (oid, model, data, processInstance, type_key, string_value, number_value) VALUES (20, 1, 3, 3, 8, 'Customer wants a call before delivery.', 0);

-- the BigString Notes of process instance 1 (data_value 19), in three pieces
INSERT INTO string_data (oid, objectid, data_type, data) VALUES (1, 19, 'data_value', 'Delivery: leave the parcel at the back door. The customer is at home on weekdays from eight to noon; ');
INSERT INTO string_data (oid, objectid, data_type, data) VALUES (2, 19, 'data_value', 'ring twice, the bell is quiet. If nobody answers, take the parcel to the neighbour at number twelve ');
INSERT INTO string_data (oid, objectid, data_type, data) VALUES (3, 19, 'data_value', 'and leave a note in the letter box. Invoice goes to the head office, not to this address.');

-- structured values (xpath = structured_data oid: 1 customer/name, 2 customer/city, 3 status, 4 Priority)
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (1, 1, 1, 8, 'Miller', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (2, 1, 2, 8, 'Berlin', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (3, 1, 3, 8, 'SHIPPED', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (4, 1, 4, 8, 'HIGH', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (5, 3, 1, 8, 'Schmidt', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (6, 3, 2, 8, 'Hamburg', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (7, 3, 3, 8, 'REJECTED', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (8, 3, 4, 8, 'NORMAL', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (9, 5, 1, 8, 'Miller', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (10, 5, 2, 8, 'Munich', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (11, 5, 3, 8, 'NEW', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (12, 5, 4, 8, 'HIGH', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (13, 7, 1, 8, 'Weber', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (14, 7, 2, 8, 'Berlin', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (15, 7, 3, 8, 'NEW', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (16, 7, 4, 8, 'LOW', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (17, 8, 1, 8, 'Weber', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (18, 8, 2, 8, 'Cologne', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (19, 8, 3, 8, 'NEW', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (20, 8, 4, 8, 'LOW', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (21, 9, 1, 8, 'Schmidt', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (22, 9, 2, 8, 'Hamburg', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (23, 9, 3, 8, 'SHIPPED', 0);
INSERT INTO structured_data_value (oid, processInstance, xpath, type_key, string_value, number_value) VALUES (24, 9, 4, 8, 'NORMAL', 0);

-- log entries (type 1 info, 2 warning, 3 error; code 1 login, 2 process, 3 activity)
INSERT INTO log_entry (oid, partition, type, code, subject, stamp, workflowUser) VALUES (1, 1, 1, 1, 'User alice logged in', 1767599700000, 1);
INSERT INTO log_entry (oid, partition, type, code, subject, stamp, workflowUser) VALUES (2, 1, 1, 2, 'Process instance 1 started', 1767600000000, 1);
INSERT INTO log_entry (oid, partition, type, code, subject, stamp, workflowUser) VALUES (3, 1, 1, 1, 'User bob logged in', 1767685800000, 2);
INSERT INTO log_entry (oid, partition, type, code, subject, stamp, workflowUser) VALUES (4, 1, 2, 3, 'Activity instance 14 suspended', 1767787200000, 2);
INSERT INTO log_entry (oid, partition, type, code, subject, stamp, workflowUser) VALUES (5, 1, 3, 2, 'Process instance 7 aborted', 1767866400000, 3);
