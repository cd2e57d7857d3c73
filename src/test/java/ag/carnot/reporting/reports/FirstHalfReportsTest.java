/*
 * These tests run the process-state, activity-instance, state-change, transition and path reports
 * through the query service on the example audit trail, and compare chosen columns as '|'-joined
 * strings. run fills the view's parameters by position: each given non-null string replaces that
 * parameter, and every other parameter keeps its default. show picks the columns to compare and
 * cuts timestamps to the minute. The JVM default time zone is UTC for the whole class and is
 * restored afterwards. A few tests build a named copy of the audit trail, change its rows over
 * JDBC and then query it through a service bound to that copy's URL.
 */
package ag.carnot.reporting.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.Parameter;
import ag.carnot.reporting.View;
import ag.carnot.reporting.beans.ProcessDatabaseQueryServiceEJB;
import ag.carnot.reporting.example.ExampleAuditTrail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reports on process states, activity instances, their state changes, transitions and paths,
 * run through the service on the example audit trail (times there are UTC).
 */
public class FirstHalfReportsTest
{
   /**
    * An opening view tag with its attribute list left open and a trailing space, so tests can
    * append more attributes and then close it with '>' and children.
    */
   private static final String PS_VIEW = "<view type='ag.carnot.reporting.ProcessInstanceStateView'"
         + " name='PS' version='4.9.0' cumulated='true' ";

   private static final String AI_VIEW = "<view type='ag.carnot.reporting.ActivityInstanceView'"
         + " name='AI' version='4.9.0' cumulated='true' ";

   /**
    * Holds the JVM default zone captured before the switch to UTC. It is static because the
    * BeforeClass and AfterClass methods are static.
    */
   private static TimeZone timeZone;

   @BeforeClass
   public static void useUtc()
   {
      timeZone = TimeZone.getDefault();
      // Timestamp.toString formats in the default zone, so the minute strings from show only match
      // the UTC values in the expectations after this call.
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
   }

   @AfterClass
   public static void restoreTimeZone()
   {
      // Puts the captured zone back so that later test classes in the same JVM see the original
      // default.
      TimeZone.setDefault(timeZone);
   }

   @Test
   public void processStateCountsPerMonthAndAmount() throws Exception
   {
      // The first four parameters take their defaults and the fifth and sixth set the range.
      // Columns 3 to 7 and 9 are compared, giving the interval start, four counts and Amount.
      Object[][] rows = run(AuditTrailFixture.view("ProcessState"), null, null, null, null,
            "2026-01-01 00:00:00", "2026-03-01 00:00:00");
      // Amount 100: instances 1, 2 (completed), 7 (aborted), 8 (interrupted); 250: 3, 4 and
      // 9, 10 (February); 500: 5, 6 (active). Not completed counts as active.
      assertEquals(Arrays.asList(
            "2026-01-01 00:00|2|2|2|4|100",
            "2026-01-01 00:00|2|2|0|2|250",
            "2026-01-01 00:00|0|0|2|2|500",
            "2026-02-01 00:00|2|0|2|0|100",
            "2026-02-01 00:00|4|2|0|2|250",
            "2026-02-01 00:00|0|0|2|0|500"), show(rows, 3, 4, 5, 6, 7, 9));
   }

   @Test
   public void processStateReportsTheMonthThatEndsWithTheEndDate() throws Exception
   {
      // Date-only bounds ending on 31 January yield only the January rows, with no February
      // interval.
      Object[][] rows = run(AuditTrailFixture.view("ProcessState"), null, null, null, null,
            "2026-01-01", "2026-01-31");
      assertEquals(Arrays.asList(
            "2026-01-01 00:00|2|2|2|4|100",
            "2026-01-01 00:00|2|2|0|2|250",
            "2026-01-01 00:00|0|0|2|2|500"), show(rows, 3, 4, 5, 6, 7, 9));
   }

   @Test
   public void processStateGroupsByDataAndStructValuesAfterAModelProperty() throws Exception
   {
      // Weekly intervals grouped by Amount and Customer, where Customer is read by XPath from the
      // Order structure. The CostCenter model-property column is declared before them, and the
      // expected rows read Amount and Customer from columns 10 and 11.
      View view = View.readFromXML(PS_VIEW + "cumulationIntervalType='week'"
            + " groupByColumns='Amount,Customer'>"
            + "<column type='ag.carnot.reporting.ModelPropertyColumn' name='CostCenter'"
            + " columntype='java.lang.String'><property name='propertyFullName'>costCenter"
            + "</property></column>"
            + "<column type='ag.carnot.reporting.DataColumn' name='Amount'"
            + " columntype='java.lang.Long'><property name='dataID'>Amount</property></column>"
            + "<columnProvider type='ag.carnot.reporting.StructDataDescriptor' name='Order'>"
            + "<property name='dataId'>Order</property>"
            + "<column type='ag.carnot.reporting.StructDataColumn' name='Customer'"
            + " columntype='java.lang.String'><property name='xpath'>customer/name</property>"
            + "</column></columnProvider></view>");
      // The range from 1 to 15 January yields the intervals starting 1 and 8 January. A group with
      // no counts in one week, such as Weber in the first week, still gets a zero row.
      Object[][] rows = run(view, null, null, null, null, "2026-01-01 00:00:00",
            "2026-01-15 00:00:00");
      assertEquals(Arrays.asList(
            "2026-01-01 00:00|2|2|0|2|100|Miller",
            "2026-01-01 00:00|0|0|0|0|100|Weber",
            "2026-01-01 00:00|2|2|0|2|250|Schmidt",
            "2026-01-01 00:00|0|0|2|2|500|Miller",
            "2026-01-08 00:00|2|0|0|0|100|Miller",
            "2026-01-08 00:00|0|0|2|2|100|Weber",
            "2026-01-08 00:00|2|0|0|0|250|Schmidt",
            "2026-01-08 00:00|0|0|2|0|500|Miller"), show(rows, 3, 4, 5, 6, 7, 10, 11));
   }

   @Test
   public void processStateWithoutGroupByCountsAllInstancesPerDay() throws Exception
   {
      // Both flag values must produce identical rows because the view has no group-by columns. The
      // flag text is passed as the assertion message, so a failure shows which pass broke.
      for (String provideEmpty : new String[] {"false", "true"})
      {
         View view = View.readFromXML(PS_VIEW + "cumulationIntervalType='day'"
               + " provideEmptyGroupValues='" + provideEmpty + "'></view>");
         Object[][] rows = run(view, null, null, null, null, "2026-01-05 00:00:00",
               "2026-01-10 00:00:00");
         assertEquals(provideEmpty, Arrays.asList(
               "2026-01-05 00:00|2|2|0|2",
               "2026-01-06 00:00|4|2|0|2",
               "2026-01-07 00:00|4|0|2|2",
               "2026-01-08 00:00|4|0|3|1",
               "2026-01-09 00:00|4|0|4|1"), show(rows, 3, 4, 5, 6, 7));
      }
   }

   @Test
   public void processStateCountsAtIntervalStartsWhenAsked() throws Exception
   {
      View view = View.readFromXML(PS_VIEW + "cumulationIntervalType='day'></view>");
      // The tenth leading value "false" switches the point at which the counts are taken. Compare
      // the first count with the previous test: 0 on 5 January here, against 2 there.
      Object[][] rows = run(view, null, null, null, null, "2026-01-05 00:00:00",
            "2026-01-10 00:00:00", null, null, "false");
      assertEquals(Arrays.asList(
            "2026-01-05 00:00|0|2|0|2",
            "2026-01-06 00:00|2|2|0|2",
            "2026-01-07 00:00|4|0|0|2",
            "2026-01-08 00:00|4|0|2|1",
            "2026-01-09 00:00|4|0|3|1"), show(rows, 3, 4, 5, 6, 7));
   }

   @Test
   public void processStateParametersFilter() throws Exception
   {
      // The first call passes the process ID first and "10000,20000" as the eighth value. Four
      // hours is 14400 seconds and falls inside that range; six hours (21600) and two hours (7200)
      // fall outside. The second call uses "Credit%" as the second value and the state list "0,3"
      // as the fourth.
      View view = View.readFromXML(PS_VIEW + "cumulationIntervalType='month'></view>");
      // Order processes of 4 hours (1 and 9; 3 took 6 hours, the others run on or were aborted
      // after 2).
      assertEquals(Arrays.asList("2026-01-01 00:00|1|1|0|1", "2026-02-01 00:00|2|1|0|1"),
            show(run(view, "OrderProcess", null, null, null, "2026-01-01 00:00:00",
                  "2026-03-01 00:00:00", "10000,20000"), 3, 4, 5, 6, 7));
      // The only credit check active or interrupted is 6.
      assertEquals(Arrays.asList("2026-01-01 00:00|0|0|1|1", "2026-02-01 00:00|0|0|1|0"),
            show(run(view, null, "Credit%", null, "0,3", "2026-01-01 00:00:00",
                  "2026-03-01 00:00:00"), 3, 4, 5, 6, 7));
   }

   @Test
   public void processStateProvidesEmptyGroupValues() throws Exception
   {
      // Loads the example's ProcessState view from a path relative to the working directory and
      // turns on provideEmptyGroupValues. With it on, the Amount groups 250 and 500 and a null
      // group appear with null counts beside the one filled group.
      View view = View.readFromXML(new String(Files.readAllBytes(Paths.get(
            "example/views/ProcessState.xml")), "UTF-8").replace(
            "provideEmptyGroupValues='false'", "provideEmptyGroupValues='true'"));
      Object[][] rows = run(view, null, null, "1,2", null, "2026-01-01 00:00:00",
            "2026-02-01 00:00:00");
      assertEquals(Arrays.asList(
            "2026-01-01 00:00|2|2|0|2|100",
            "2026-01-01 00:00|null|null|null|null|250",
            "2026-01-01 00:00|null|null|null|null|500",
            "2026-01-01 00:00|null|null|null|null|null"), show(rows, 3, 4, 5, 6, 7, 9));
   }

   @Test
   public void activityInstancesOfCompletedProcessInstances() throws Exception
   {
      // The first six parameters take their defaults, and the seventh and eighth give the date
      // range.
      Object[][] rows = run(AuditTrailFixture.view("ActivityInstance"), null, null, null, null,
            null, null, "2026-01-01 00:00:00", "2026-03-01 00:00:00");
      List<String> shown = show(rows, 6, 0, 3, 7, 8, 9, 10, 11, 12, 13, 14);
      // Sorting uses natural String order so the result does not depend on row order. OIDs
      // therefore sort lexically: "10|…" comes before "1|…" because '0' precedes '|'.
      shown.sort(null);
      assertEquals(Arrays.asList(
            "10|RejectOrder|OrderProcess|2|3|0|3|2026-01-06 13:00|2026-01-06 14:00|3600|3600",
            "17|EnterOrder|OrderProcess|2|9|0|3|2026-02-02 08:00|2026-02-02 09:00|3600|3600",
            "18|CheckCredit|OrderProcess|2|9|0|0|2026-02-02 09:00|2026-02-02 11:00|7200|7200",
            "19|CheckLimit|CreditCheck|2|10|0|3|2026-02-02 09:00|2026-02-02 10:00|3600|3600",
            "1|EnterOrder|OrderProcess|2|1|0|1|2026-01-05 08:00|2026-01-05 09:00|3600|3600",
            "20|Approve|CreditCheck|2|10|0|2|2026-02-02 10:00|2026-02-02 11:00|3600|3600",
            "21|ShipOrder|OrderProcess|2|9|0|3|2026-02-02 11:00|2026-02-02 12:00|3600|3600",
            "2|CheckCredit|OrderProcess|2|1|0|0|2026-01-05 09:00|2026-01-05 11:00|7200|7200",
            "3|CheckLimit|CreditCheck|2|2|0|3|2026-01-05 09:00|2026-01-05 10:00|3600|3600",
            "4|Approve|CreditCheck|2|2|0|2|2026-01-05 10:00|2026-01-05 11:00|3600|3600",
            "5|ShipOrder|OrderProcess|2|1|0|3|2026-01-05 11:00|2026-01-05 12:00|3600|3600",
            "6|EnterOrder|OrderProcess|2|3|0|1|2026-01-06 08:00|2026-01-06 10:00|7200|7200",
            "7|CheckCredit|OrderProcess|2|3|0|0|2026-01-06 10:00|2026-01-06 13:00|10800|10800",
            "8|CheckLimit|CreditCheck|2|4|0|3|2026-01-06 10:00|2026-01-06 12:00|7200|7200",
            "9|Approve|CreditCheck|2|4|0|2|2026-01-06 12:00|2026-01-06 13:00|3600|3600"),
            shown);
   }

   @Test
   public void activityInstanceParametersFilter() throws Exception
   {
      // Passes "%" as the third value and the state list "4,5,6" as the sixth, with the range at
      // positions seven and eight.
      View view = AuditTrailFixture.view("ActivityInstance");
      // Interrupted, suspended or aborted in the order process: the current user performer
      // unless completed.
      assertEquals(Arrays.asList("15|6|7|0|0", "16|4|8|0|1"), show(run(view, "OrderProcess",
            null, "%", null, null, "4,5,6", "2026-01-01 00:00:00", "2026-03-01 00:00:00"),
            6, 7, 8, 9, 10));
      // "9" in the second position and "Enter%" in the fourth narrow the result to a single row.
      assertEquals(Arrays.asList("17|EnterOrder"), show(run(view, null, "9", null, "Enter%",
            null, null, "2026-01-01 00:00:00", "2026-03-01 00:00:00"), 6, 0));
      // An end of 23:59:59 keeps the whole of 6 January in range without reaching into 7 January.
      List<String> sixthOfJanuary = show(run(view, null, null, null, null, null, null,
            "2026-01-06 00:00:00", "2026-01-06 23:59:59"), 6);
      sixthOfJanuary.sort(null);
      assertEquals(Arrays.asList("10", "6", "7", "8", "9"), sixthOfJanuary);
   }

   @Test
   public void activityInstanceDurationsPerMonth() throws Exception
   {
      // The figures fit the sample (n−1) deviation. For February, with the durations listed above
      // (3600 four times, 7200 once), the mean is 21600/5 = 4320 and the deviation is sqrt((4·720²
      // + 2880²)/4) = sqrt(2592000) ≈ 1610.
      View view = View.readFromXML(AI_VIEW + "cumulationIntervalType='month'></view>");
      Object[][] rows = run(view, null, null, null, null, null, null, "2026-01-01 00:00:00",
            "2026-03-01 00:00:00");
      // Volume, then minimum, maximum, average and deviation of duration and of worktime.
      assertEquals(Arrays.asList(
            "2026-01-01 00:00|10|3600|10800|5400|2546|3600|10800|5400|2546",
            "2026-02-01 00:00|5|3600|7200|4320|1610|3600|7200|4320|1610"),
            show(rows, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
   }

   @Test
   public void activityInstanceDurationsPerProcess() throws Exception
   {
      // Worked number for CreditCheck in January: durations 3600, 3600, 3600 and 7200 give a mean
      // of 4500 and a sample deviation of sqrt((3·900² + 2700²)/3) = 1800.
      View view = View.readFromXML(AI_VIEW + "cumulationIntervalType='month'"
            + " groupByColumns='ProcessID'></view>");
      Object[][] rows = run(view, null, null, null, null, null, null, "2026-01-01 00:00:00",
            "2026-03-01 00:00:00");
      // A column shows a value only where the group has one value in the interval.
      assertEquals(Arrays.asList(
            "null|CreditCheck|Credit Check|2026-01-01 00:00|4|3600|7200|4500|1800",
            "null|OrderProcess|Order Process|2026-01-01 00:00|6|3600|10800|6000|2939",
            "null|CreditCheck|Credit Check|2026-02-01 00:00|2|3600|3600|3600|0",
            "null|OrderProcess|Order Process|2026-02-01 00:00|3|3600|7200|4800|2078"),
            show(rows, 0, 3, 4, 6, 7, 8, 9, 10, 11));
   }

   @Test
   public void cumulationPadsTheDaysUpToTheEndDay() throws Exception
   {
      // A date-only end still produces a row for the end day itself, which becomes the last row.
      View view = View.readFromXML(AI_VIEW + "cumulationIntervalType='day'></view>");
      Object[][] rows = run(view, null, null, null, null, null, null, "2026-01-05",
            "2026-01-12");
      // No activity instance lies after 9 January; the end day still gets its empty row.
      assertEquals("2026-01-12 00:00|0", show(rows, 6, 7).get(rows.length - 1));
   }

   @Test
   public void cumulationCountsARowOnAnIntervalBoundaryInTheNextInterval() throws Exception
   {
      View view = View.readFromXML(AI_VIEW + "cumulationIntervalType='hour'></view>");
      // Hourly intervals from 00:00 to 13:00 give 13 rows, indexed 0 to 12. A start at exactly
      // 8:00 lands in the row labelled 08:00 at index 8, not in the 07:00 row.
      Object[][] rows = run(view, null, null, null, null, null, null, "2026-01-05 00:00:00",
            "2026-01-05 13:00:00");
      // Activity instances of 5 January start at 8:00, 9:00 (two), 10:00 and 11:00.
      assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0", "1", "2", "1", "1",
            "0"), show(rows, 7));
      // Index 8 is the 08:00 interval, and its one activity instance is EnterOrder.
      assertEquals("2026-01-05 08:00|EnterOrder", show(rows, 6, 0).get(8));
   }

   @Test
   public void activityInstanceStateChangesFromTheHistory() throws Exception
   {
      // before and after bracket the query. Open history rows are measured up to the moment of the
      // query, so their seconds can only be bounded, not matched exactly.
      long before = System.currentTimeMillis();
      Object[][] rows = run(AuditTrailFixture.view("ActivityInstanceStateChange"), null, null,
            "%", null, null, "%", "2026-01-07 00:00:00", "2026-01-10 00:00:00");
      long after = System.currentTimeMillis();
      // Open history rows (activity instances 12, 14 and 16) last up to now.
      assertOpen(rows[1], 15, 1767780000000L, before, after);
      assertOpen(rows[3], 16, 1767787200000L, before, after);
      assertOpen(rows[5], 17, 1767949200000L, before, after);
      // OID, State, ProcessInstanceOID, CurrentPerformerOID, CurrentUserPerformerOID,
      // PerformedByOID, TotalActivityDuration, ActiveTime, SuspendedTime, InterruptedTime, then
      // the counts of state changes, activations, suspensions, interruptions, completions and
      // abortions.
      assertEquals(Arrays.asList(
            "11|completed|5|0|0|1|3600|3600|0|0|2|1|0|0|1|0",
            "12|active|5|0|0|0|0|open|0|0|1|1|0|0|0|0",
            "13|completed|6|0|0|3|3600|3600|0|0|2|1|0|0|1|0",
            "14|suspended|6|2|0|0|3600|3600|open|0|2|1|1|0|0|0",
            "15|aborted|7|0|0|3|7200|3600|0|3600|3|1|0|1|0|1",
            "16|interrupted|8|0|1|0|3600|3600|0|open|2|1|0|1|0|0"),
            show(rows, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23));
   }

   @Test
   public void stateChangesCountACompletionOrAbortionInTheHistoryOnce() throws Exception
   {
      AuditTrailFixture.url();
      String url = ExampleAuditTrail.create("finalStatesInHistory");
      try (Connection connection = DriverManager.getConnection(url);
            PreparedStatement history = connection.prepareStatement("INSERT INTO act_inst_history"
                  + " (processInstance, activityInstance, state, fromTimestamp, untilTimestamp)"
                  + " VALUES (?, ?, ?, ?, 0)"))
      {
         // Each array supplies processInstance, activityInstance, state and fromTimestamp, in that
         // order, for placeholders 1 to 4. These rows add final states for activity instances 11
         // and 15 to the history.
         for (long[] values : new long[][] {{5, 11, 2, 1767780000000L}, {7, 15, 6, 1767866400000L}})
         {
            for (int i = 0; i < values.length; i++)
            {
               history.setLong(i + 1, values[i]);
            }
            history.executeUpdate();
         }
      }
      // The expected counts equal those of the previous test. For example, instance 11 still shows
      // 2 state changes and 1 completion despite the extra history row.
      Object[][] rows = run(AuditTrailFixture.service(url),
            AuditTrailFixture.view("ActivityInstanceStateChange"), null, null, "%", null, null, "%",
            "2026-01-07 00:00:00", "2026-01-10 00:00:00");
      // OID, then the counts of state changes, activations, suspensions, interruptions,
      // completions and abortions.
      assertEquals(Arrays.asList("11|2|1|0|0|1|0", "12|1|1|0|0|0|0", "13|2|1|0|0|1|0",
            "14|2|1|1|0|0|0", "15|3|1|0|1|0|1", "16|2|1|0|1|0|0"),
            show(rows, 6, 18, 19, 20, 21, 22, 23));
   }

   @Test
   public void transitionCountsAndPercentagesPerSourceActivity() throws Exception
   {
      // The dates sit at the fifth and sixth positions here, not the seventh and eighth.
      // Percentages are shares of the source activity's transitions: CheckCredit leads to reject
      // once and to ship twice, giving 1/3 = 33.33 and 2/3 = 66.67.
      Object[][] rows = run(AuditTrailFixture.view("Transition"), null, null, null,
            "2026-01-01 00:00:00", "2026-03-01 00:00:00");
      assertEquals(Arrays.asList(
            "CreditCheck|LimitToApprove|CheckLimit|Approve|100.00|4",
            "OrderProcess|CheckToReject|CheckCredit|RejectOrder|33.33|1",
            "OrderProcess|CheckToShip|CheckCredit|ShipOrder|66.67|2",
            "OrderProcess|EnterToCheck|EnterOrder|CheckCredit|100.00|4"),
            show(rows, 0, 1, 2, 3, 4, 5));
   }

   @Test
   public void transitionParametersFilter() throws Exception
   {
      // On 5 and 6 January, CheckCredit ends once toward ship and once toward reject, so each gets
      // 50.00.
      View view = AuditTrailFixture.view("Transition");
      // Only the source activity instances that ended on 5 or 6 January.
      assertEquals(Arrays.asList("LimitToApprove|100.00|2", "CheckToReject|50.00|1",
            "CheckToShip|50.00|1", "EnterToCheck|100.00|2"), show(run(view, null, null, null,
            "2026-01-05 00:00:00", "2026-01-06 23:59:59"), 1, 4, 5));
      // The first value filters by source activity and the third by process.
      assertEquals(Arrays.asList("CheckToReject", "CheckToShip"), show(run(view,
            "CheckCredit", null, null, "2026-01-01 00:00:00", "2026-03-01 00:00:00"), 1));
      assertEquals(Arrays.asList("LimitToApprove"), show(run(view, null, null, "CreditCheck",
            "2026-01-01 00:00:00", "2026-03-01 00:00:00"), 1));
   }

   @Test
   public void pathsWithTheirAverageDurations() throws Exception
   {
      // Milliseconds; process instance 5 has taken no complete path yet.
      assertEquals(Arrays.asList(
            "CreditCheck|CheckLimit, Approve|8100000",
            "OrderProcess|EnterOrder, CheckCredit, ShipOrder|14400000",
            "OrderProcess|EnterOrder, CheckCredit, RejectOrder|21600000"),
            show(run(AuditTrailFixture.view("Path")), 0, 1, 2));
      // A single leading value, the process ID, keeps only the CreditCheck path.
      assertEquals(Arrays.asList("CreditCheck|CheckLimit, Approve|8100000"),
            show(run(AuditTrailFixture.view("Path"), "CreditCheck"), 0, 1, 2));
   }

   @Test
   public void pathsDoNotFollowALoop() throws Exception
   {
      AuditTrailFixture.url();
      String url = ExampleAuditTrail.create("loopingModel");
      // Inserts a self-transition on CheckCredit just before CheckToShip in the example model read
      // from disk. The path is relative to the working directory.
      String xml = new String(Files.readAllBytes(Paths.get("example/src/main/resources/model.xml")),
            "UTF-8").replace("<transition id=\"CheckToShip\"", "<transition id=\"CheckAgain\""
            + " from=\"CheckCredit\" to=\"CheckCredit\"/><transition id=\"CheckToShip\"");
      try (Connection connection = DriverManager.getConnection(url);
            PreparedStatement models = connection.prepareStatement(
                  "DELETE FROM string_data WHERE data_type = ?");
            PreparedStatement stamp = connection.prepareStatement(
                  "UPDATE model SET deploymentStamp = ?");
            PreparedStatement chunk = connection.prepareStatement(
                  "INSERT INTO string_data (oid, objectid, data_type, data) VALUES (?, 1, ?, ?)"))
      {
         // Removes the stored model chunks so that only the edited model's chunks remain under
         // type "model".
         models.setString(1, "model");
         models.executeUpdate();
         // Newer than the models the service holds, so it reads this one.
         stamp.setLong(1, System.currentTimeMillis() + 1000);
         stamp.executeUpdate();
         // Splits the XML into CHUNK_SIZE pieces, clamping the last piece with Math.min. Each
         // chunk's oid is 1000 plus its offset, so oids are distinct and grow in text order.
         for (int start = 0; start < xml.length(); start += ExampleAuditTrail.CHUNK_SIZE)
         {
            chunk.setLong(1, 1000 + start);
            chunk.setString(2, "model");
            chunk.setString(3, xml.substring(start,
                  Math.min(xml.length(), start + ExampleAuditTrail.CHUNK_SIZE)));
            chunk.executeUpdate();
         }
      }
      // CheckCredit's transition to itself is not followed; the paths stay those of the model.
      assertEquals(Arrays.asList(
            "CreditCheck|CheckLimit, Approve|8100000",
            "OrderProcess|EnterOrder, CheckCredit, ShipOrder|14400000",
            "OrderProcess|EnterOrder, CheckCredit, RejectOrder|21600000"),
            show(run(AuditTrailFixture.service(url), AuditTrailFixture.view("Path")), 0, 1, 2));
   }

   /**
    * Runs the view with the given leading parameter values; null and the rest take defaults.
    */
   private static Object[][] run(View view, String... leading) throws Exception
   {
      // Uses the service for the example audit trail.
      return run(AuditTrailFixture.service(), view, leading);
   }

   private static Object[][] run(ProcessDatabaseQueryServiceEJB service, View view,
         String... leading) throws Exception
   {
      List parameters = view.getParameters();
      Object[] values = new Object[parameters.size()];
      for (int i = 0; i < values.length; i++)
      {
         // A leading value is used only if it exists and is non-null. Leading values beyond the
         // parameter count are ignored. For example, with 7 parameters and leading values (null,
         // null, null, null, "a", "b"), positions 0 to 3 and 6 keep their defaults.
         values[i] = i < leading.length && leading[i] != null
               ? leading[i]
               : ((Parameter) parameters.get(i)).getDefaultValue();
      }
      return service.executeQuery(view, values);
   }

   /**
    * The given columns of each row joined by '|'; timestamps to the minute.
    */
   private static List<String> show(Object[][] rows, int... columns)
   {
      List<String> shown = new ArrayList<String>();
      for (Object[] row : rows)
      {
         StringBuilder line = new StringBuilder();
         for (int column : columns)
         {
            Object value = row[column];
            // A separator goes before every cell except the first, and null prints as "null".
            // Timestamp text starts "yyyy-mm-dd hh:mm", so the first 16 characters keep the
            // minute.
            line.append(line.length() == 0 ? "" : "|").append(value instanceof Timestamp
                  ? value.toString().substring(0, 16)
                  : String.valueOf(value));
         }
         shown.add(line.toString());
      }
      return shown;
   }

   private static void assertOpen(Object[] row, int column, long from, long before, long after)
   {
      // The cell must hold a Long of seconds, or the cast fails. Integer division of the
      // millisecond spans gives the lower and upper bounds.
      long seconds = ((Long) row[column]).longValue();
      assertTrue(seconds >= (before - from) / 1000 && seconds <= (after - from) / 1000);
      // Overwrites the cell in place so that show renders it as "open".
      row[column] = "open";
   }
}
