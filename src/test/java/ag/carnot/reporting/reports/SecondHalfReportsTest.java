/*
 * These tests run the worklist, log-entry and data-value reports through the service using the
 * example's views, with parameter arrays passed by position. run returns the chosen cells of each
 * result row in service order, and sorted orders a list in place where tests should not depend on
 * row order. service(name, statements) builds a named copy of the audit trail, runs the given SQL
 * on it in order, and returns a service bound to that copy. AI_INSERT is the common prefix for the
 * activity-instance rows that tests add this way.
 */
package ag.carnot.reporting.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.DataValueView;
import ag.carnot.reporting.PathView;
import ag.carnot.reporting.TransitionView;
import ag.carnot.reporting.beans.ProcessDatabaseQueryServiceEJB;
import ag.carnot.reporting.example.ExampleAuditTrail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The worklist, log-entry and data-value reports on the example audit trail, through the service
 * as the example runs them. Expected values are worked out from audittrail-rows.sql.
 */
public class SecondHalfReportsTest
{
   /**
    * These bounds span the whole year for the reports' date parameters.
    */
   static final String JAN_1 = "2026-01-01";
   static final String DEC_31 = "2026-12-31";

   /**
    * Runs against the service for the example audit trail.
    */
   static List<String> run(String reportType, int[] cells, Object... values) throws Exception
   {
      return run(AuditTrailFixture.service(), reportType, cells, values);
   }

   /**
    * Runs a report and returns the chosen cells of each row, joined by '|', in row order.
    */
   static List<String> run(ProcessDatabaseQueryServiceEJB service, String reportType, int[] cells,
         Object... values) throws Exception
   {
      List<String> rows = new ArrayList<String>();
      // values are passed as given, so their number and order must match the view's parameters. A
      // cell index outside a row throws, and a null cell appears as "null".
      for (Object[] row : service.executeQuery(AuditTrailFixture.view(reportType), values))
      {
         StringBuilder text = new StringBuilder();
         for (int cell : cells)
         {
            text.append(text.length() == 0 ? "" : "|").append(row[cell]);
         }
         rows.add(text.toString());
      }
      return rows;
   }

   static List<String> sorted(List<String> rows)
   {
      // Sorts the caller's list itself and returns that same list, which run always creates fresh.
      Collections.sort(rows);
      return rows;
   }

   /**
    * Each test appends a tuple in this column order: oid, model, activity, processInstance, state,
    * currentPerformer, currentUserPerformer, performedBy, currentDepartment, startTime,
    * lastModificationTime.
    */
   static final String AI_INSERT = "INSERT INTO activity_instance (oid, model, activity,"
         + " processInstance, state, currentPerformer, currentUserPerformer, performedBy,"
         + " currentDepartment, startTime, lastModificationTime) VALUES ";

   /**
    * A copy of the example audit trail under another name, changed by the given statements.
    */
   static ProcessDatabaseQueryServiceEJB service(String name, String... statements)
         throws Exception
   {
      AuditTrailFixture.url();
      String url = ExampleAuditTrail.create(name);
      // The connection is closed before the service is built.
      try (Connection connection = DriverManager.getConnection(url);
            Statement statement = connection.createStatement())
      {
         // Runs the statements in array order because later rows can refer to earlier ones. For
         // example, participant 4 needs model 2 to be inserted first.
         for (String sql : statements)
         {
            statement.execute(sql);
         }
      }
      return AuditTrailFixture.service(url);
   }

   /**
    * The cells compared for participant rows. The expected lists keep service row order unsorted.
    */
   static final int[] ORG_CELLS = {2, 1, 5, 6, 7, 8, 9, 10, 11};

   /**
    * The Manager's worklist holds activity instance 14 (60 minutes); departments split the
    * participants' rows.
    */
   @Test
   public void organizationalWorklist() throws Exception
   {
      assertEquals(Arrays.asList(
            "Clerk|Role|North|1|0|3|0|180|180",
            "Clerk|Role|null|0|0|9|0|720|720",
            "Manager|Role|null|0|1|3|60|180|240",
            "Sales|Organization|North|1|0|3|0|180|180",
            "Sales|Organization|null|0|0|6|0|480|480"),
            run("OrganizationalWorklist", ORG_CELLS, "%", "%", JAN_1, DEC_31));
   }

   static final int[] USER_CELLS = {1, 3, 8, 9, 10, 11, 12};

   /**
    * alice holds interrupted instance 16 in her worklist.
    */
   @Test
   public void userWorklist() throws Exception
   {
      assertEquals(Arrays.asList(
            "alice|Adams|1|3|60|240|300",
            "bob|Brown|0|3|0|180|180",
            "carol|Clark|0|9|0|660|660"),
            run("UserWorklist", USER_CELLS, "%", "%", "%", JAN_1, DEC_31));
   }

   /**
    * February holds only the work of instances 9 and 10.
    */
   @Test
   public void worklistsCountOnlyTheWorkOfTheirPeriod() throws Exception
   {
      assertEquals(Arrays.asList("bob|Brown|0|1|0|60|60", "carol|Clark|0|3|0|180|180"),
            run("UserWorklist", USER_CELLS, "%", "%", "%", "2026-02-01", "2026-02-28"));
      // These cells leave out cell 6, so each row has eight fields instead of nine.
      assertEquals(Arrays.asList(
            "Clerk|Role|North|0|1|0|60|60", "Clerk|Role|null|0|2|0|120|120",
            "Manager|Role|null|0|1|0|60|60", "Sales|Organization|North|0|1|0|60|60",
            "Sales|Organization|null|0|2|0|120|120"), run("OrganizationalWorklist",
            new int[] {2, 1, 5, 7, 8, 9, 10, 11}, "%", "%", "2026-02-01", "2026-02-28"));
   }

   /**
    * A second Clark whose work falls between carol's keeps one row per user.
    */
   @Test
   public void userWorklistKeepsUsersOfOneLastNameApart() throws Exception
   {
      // Dave shares carol's last name. His instance 22 spans 1767610800000 − 1767609000000 =
      // 1800000 ms, which is the 30 minutes in his expected row.
      ProcessDatabaseQueryServiceEJB service = service("sharedLastName",
            "INSERT INTO workflowuser (oid, realm, account, firstName, lastName, eMail,"
                  + " description, validFrom, validTo) VALUES (4, 1, 'dave', 'Dave', 'Clark',"
                  + " 'dave@example.com', 'Clerk', 1735689600000, 0)",
            // 2026-01-05 10:30 .. 11:00, between carol's instances 3 and 5
            AI_INSERT + "(22, 1, 1, 1, 2, 0, 0, 4, 0, 1767609000000, 1767610800000)");
      assertEquals(Arrays.asList(
            "alice|Adams|1|3|60|240|300",
            "bob|Brown|0|3|0|180|180",
            "carol|Clark|0|9|0|660|660",
            "dave|Clark|0|1|0|30|30"),
            run(service, "UserWorklist", USER_CELLS, "%", "%", "%", JAN_1, DEC_31));
   }

   /**
    * Clerk of a second model version (oid 4) holds instances 22 and 23; instance 10 lies in a
    * second department North (oid 2); instance 24, performed by alice of Clerk, is now assigned to
    * the Manager.
    */
   @Test
   public void organizationalWorklistGroupsByOidsAndCountsOnlyOwnAssignments() throws Exception
   {
      // Adds model 2 with a Clerk participant of oid 4 and moves instance 10 into department 2.
      // Instances 22 and 23 each last 3600000 ms (60 minutes) under Clerk 4, giving that row 2
      // instances and 120 minutes.
      ProcessDatabaseQueryServiceEJB service = service("clerkVersions",
            "INSERT INTO model (oid, partition, validFrom, validTo, deploymentStamp)"
                  + " VALUES (2, 1, 1767225600000, 0, 1767225600000)",
            "INSERT INTO participant (oid, model, type, id, name, description)"
                  + " VALUES (4, 2, 0, 'Clerk', 'Clerk', 'Enters and ships orders')",
            "INSERT INTO activity (oid, model, id, name, description, processDefinition)"
                  + " VALUES (1, 2, 'EnterOrder', 'Enter Order', 'Enters', 1)",
            "INSERT INTO department (oid, id) VALUES (2, 'North')",
            "UPDATE activity_instance SET currentDepartment = 2 WHERE oid = 10",
            AI_INSERT + "(22, 2, 1, 1, 1, 4, 0, 0, 0, 1767600000000, 1767603600000)",
            AI_INSERT + "(23, 2, 1, 3, 1, 4, 0, 0, 0, 1767776400000, 1767780000000)",
            AI_INSERT + "(24, 1, 1, 8, 5, 2, 0, 1, 0, 1768032000000, 1768035600000)");
      // Cell 0 takes the place of cell 1, so participants appear with their oid, which keeps Clerk
      // 1 and Clerk 4 apart.
      assertEquals(Arrays.asList(
            "Clerk|1|North|1|0|2|0|120|120", "Clerk|1|North|2|0|1|0|60|60",
            "Clerk|1|null|0|0|10|0|780|780", "Clerk|4|null|0|2|0|120|0|120",
            "Manager|2|null|0|2|3|120|180|300", "Sales|3|North|1|0|2|0|120|120",
            "Sales|3|North|2|0|1|0|60|60", "Sales|3|null|0|0|6|0|480|480"),
            run(service, "OrganizationalWorklist",
                  new int[] {2, 0, 5, 6, 7, 8, 9, 10, 11}, "%", "%", JAN_1, DEC_31));
   }

   /**
    * alice's instance 22 runs from 2026-01-01 into 2999, ten times and more the time elapsed since
    * it started.
    */
   @Test
   public void worklistsReportWorkloadsOfAThousandPercentAndMore() throws Exception
   {
      ProcessDatabaseQueryServiceEJB service = service("longWork",
            AI_INSERT + "(22, 1, 1, 1, 2, 0, 0, 1, 0, 1767225600000, 32472144000000)");
      Object[][] users = service.executeQuery(AuditTrailFixture.view("UserWorklist"),
            new Object[] {"%", "%", "%", JAN_1, "2999-12-31"});
      // Cell 14 is a BigDecimal, and the check expects 1000 or more. users[0] is taken as alice's
      // row, in line with the order userWorklist shows.
      assertTrue(((BigDecimal) users[0][14]).compareTo(new BigDecimal(1000)) >= 0);
      Object[][] participants = service.executeQuery(
            AuditTrailFixture.view("OrganizationalWorklist"),
            new Object[] {"%", "%", JAN_1, "2999-12-31"});
      // The participant check reads the second row's cell 13.
      assertTrue(((BigDecimal) participants[1][13]).compareTo(new BigDecimal(1000)) >= 0);
   }

   /**
    * Each log entry once, with its user; then only those of code 2.
    */
   @Test
   public void logEntries() throws Exception
   {
      int[] cells = {0, 1, 2, 3, 5, 7};
      assertEquals(Arrays.asList(
            "1|1|1|User alice logged in|alice|Adams",
            "2|1|2|Process instance 1 started|alice|Adams",
            "3|1|1|User bob logged in|bob|Brown",
            "4|2|3|Activity instance 14 suspended|bob|Brown",
            "5|3|2|Process instance 7 aborted|carol|Clark"),
            sorted(run("LogEntry", cells, "%")));
      // "2" as the only parameter keeps the entries of code 2.
      assertEquals(Arrays.asList(
            "2|1|2|Process instance 1 started|alice|Adams",
            "5|3|2|Process instance 7 aborted|carol|Clark"),
            sorted(run("LogEntry", cells, "2")));
   }

   static final int[] DATA_CELLS = {0, 3, 4};

   /**
    * Values of the six order processes: 6 amounts, 2 notes, 3 order attributes and a priority
    * each; a credit check shares its order's values and does not repeat them.
    */
   @Test
   public void dataValues() throws Exception
   {
      // 32 rows = 6 amounts + 2 notes + 3 order attributes × 6 + 6 priorities. After sorting,
      // Amount fills rows 0 to 5, city rows 8 to 13 and Priority rows 26 to 31.
      List<String> rows = sorted(run("DataValue", DATA_CELLS, "%", "%", JAN_1, DEC_31));
      assertEquals(32, rows.size());
      assertEquals(Arrays.asList("Amount|Long|100", "Amount|Long|100", "Amount|Long|100",
            "Amount|Long|250", "Amount|Long|250", "Amount|Long|500"), rows.subList(0, 6));
      assertEquals(Arrays.asList("Order_customer/city|String|Berlin",
            "Order_customer/city|String|Berlin", "Order_customer/city|String|Cologne",
            "Order_customer/city|String|Hamburg", "Order_customer/city|String|Hamburg",
            "Order_customer/city|String|Munich"), rows.subList(8, 14));
      assertEquals(Arrays.asList("Priority|String|HIGH", "Priority|String|HIGH",
            "Priority|String|LOW", "Priority|String|LOW", "Priority|String|NORMAL",
            "Priority|String|NORMAL"), rows.subList(26, 32));
      // Each DataValue row has five cells.
      assertEquals(5, AuditTrailFixture.service().executeQuery(
            AuditTrailFixture.view("DataValue"), new Object[] {"%", "%", JAN_1, DEC_31})[0].length);
   }

   /**
    * The credit checks (orders 1, 3, 5 and 9) see the amounts of their orders' scope; in
    * February only order 9 and its check run.
    */
   @Test
   public void dataValuesFilterByProcessAndDate() throws Exception
   {
      // Filtering to Amount and CreditCheck yields one row for each of the four credit checks.
      assertEquals(Arrays.asList("Amount|Long|100", "Amount|Long|250", "Amount|Long|250",
            "Amount|Long|500"),
            sorted(run("DataValue", DATA_CELLS, "Amount", "CreditCheck", JAN_1, DEC_31)));
      assertEquals(Arrays.asList("Amount|Long|250"),
            run("DataValue", DATA_CELLS, "Amount", "%", "2026-02-01", DEC_31));
   }

   @Test
   public void dataValuesJoinBigStringPieces() throws Exception
   {
      // The BigString value is compared as one text, so every piece must be joined in order with
      // nothing dropped.
      assertEquals(Arrays.asList(
            "Notes|BigString|Delivery: leave the parcel at the back door. The customer is at"
                  + " home on weekdays from eight to noon; ring twice, the bell is quiet. If"
                  + " nobody answers, take the parcel to the neighbour at number twelve and"
                  + " leave a note in the letter box. Invoice goes to the head office, not to"
                  + " this address.",
            "Notes|String|Customer wants a call before delivery."),
            sorted(run("DataValue", DATA_CELLS, "Notes", "%", JAN_1, DEC_31)));
   }

   @Test
   public void viewsMadeInCodeCarryTheirOwnLabel() throws Exception
   {
      // Each view built with its no-argument constructor already carries its display label.
      assertEquals("Data Values", new DataValueView().getLabel());
      assertEquals("Paths", new PathView().getLabel());
      assertEquals("Transitions", new TransitionView().getLabel());
   }
}
