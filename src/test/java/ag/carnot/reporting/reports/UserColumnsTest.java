/*
 * Runs the ProcessInstance report with user columns built from small XML snippets and checks their
 * values and value filters. The ProcessInstanceReportTest helpers do the work: view parses the
 * columns into a report view, run executes it, column picks one column out of the rows, and with
 * adds parameters. Most tests use the example audit trail by passing null to run. Two tests first
 * create their own database and add tables or rows to it, then pass its URL, so the shared example
 * data is left unchanged.
 */
package ag.carnot.reporting.reports;

import static ag.carnot.reporting.reports.ProcessInstanceReportTest.column;
import static ag.carnot.reporting.reports.ProcessInstanceReportTest.run;
import static ag.carnot.reporting.reports.ProcessInstanceReportTest.view;
import static ag.carnot.reporting.reports.ProcessInstanceReportTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.GroupColumn;
import ag.carnot.reporting.View;
import ag.carnot.reporting.example.ExampleAuditTrail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * User-defined columns of the ProcessInstance report and their value filters, on the example
 * audit trail (rows in audittrail-rows.sql) or on a database of the test's own. User columns
 * follow the 12 predefined ones.
 */
public class UserColumnsTest
{
   /**
    * Split at ';' this gives alternating parameter names and values, the array form run takes, and
    * limits the report to instances 1 to 8.
    */
   private static final String RANGE = "StartDate;2026-01-05;EndDate;2026-01-09";

   /**
    * Three user columns: Amount at row index 12, Notes at 13, and Customer inside the Order
    * provider at 14. The filter parameter for Customer is named Order_CustomerValueFilter, with
    * the provider name in front.
    */
   private static final String DATA_COLUMNS = xmlColumn("DataColumn", "Amount", "Long", "dataID", "Amount")
         + xmlColumn("DataColumn", "Notes", "String", "dataID", "Notes")
         + "<columnProvider type='ag.carnot.reporting.StructDataDescriptor' name='Order'>\n"
         + "<property name='dataId'>Order</property>\n"
         + xmlColumn("StructDataColumn", "Customer", "String", "xpath", "customer/name")
         + "</columnProvider>\n";

   @Test
   public void dataColumnsReadTheValuesOfTheScopeInstance() throws Exception
   {
      View view = view(DATA_COLUMNS);
      // UseOuterJoins keeps instances that lack a data value and gives them null in that column.
      // Instances 5 to 8 have no Notes, so index 13 ends in four nulls.
      Object[][] rows = run(null, view, with(RANGE.split(";"), "UseOuterJoins", "true"));

      // Column 3 is used throughout to tell which instances a run returned.
      assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L), column(rows, 3));
      assertEquals(Arrays.asList(100L, 100L, 250L, 250L, 500L, 500L, 100L, 100L), column(rows, 12));
      String bigString = "Delivery: leave the parcel at the back door.";
      String string = "Customer wants a call before delivery.";
      assertEquals(Arrays.asList(bigString, bigString, string, string, null, null, null, null),
            column(rows, 13));
      // inner joins keep only instances with a value of every column
      assertEquals(Arrays.asList(1L, 2L, 3L, 4L), column(run(null, view, RANGE.split(";")), 3));
   }

   @Test
   public void valueFiltersOrTheirParts() throws Exception
   {
      View view = view(DATA_COLUMNS);
      String[] range = with(RANGE.split(";"), "UseOuterJoins", "true");

      // A value filter is a comma-separated list. Here "100,500" keeps the instances whose Amount
      // is 100 or 500, which drops only 3 and 4.
      assertEquals(Arrays.asList(1L, 2L, 5L, 6L, 7L, 8L),
            column(run(null, view, with(range, "AmountValueFilter", "100,500")), 3));
      // empty or "%" first parts add no condition
      assertEquals(Arrays.asList(3L, 4L),
            column(run(null, view, with(range, "AmountValueFilter", ",250")), 3));
      // '%' in a later part acts as a LIKE pattern. "Cust%" matches only the Notes text that
      // begins with "Customer", so only instances 3 and 4 remain.
      assertEquals(Arrays.asList(3L, 4L),
            column(run(null, view, with(range, "NotesValueFilter", "%,Cust%")), 3));
      assertEquals(Arrays.asList(7L, 8L),
            column(run(null, view, with(range, "Order_CustomerValueFilter", "%,Web%")), 3));
   }

   @Test
   public void groupColumnReadFromXmlCanBeRemoved()
   {
      View view = view("<column type='ag.carnot.reporting.GroupColumn' name='Extra'"
            + " columntype='java.lang.Long'/>\n");
      // The XML column is expected as the last group column, after the predefined ones.
      GroupColumn extra = (GroupColumn) view.getGroupColumns().get(view.getGroupColumns().size() - 1);

      // The column is removed through the same object that getGroupColumns returned.
      view.removeGroupColumn(extra);
      assertFalse(view.getGroupColumns().contains(extra));
   }

   @Test
   public void enumerationColumnReadsTheValueOfItsStructuredData() throws Exception
   {
      // With a single user column, the enumeration value lands at index 12.
      View view = view(xmlColumn("EnumStructDataColumn", "Priority", "String", "dataID", "Priority"));
      String[] range = RANGE.split(";");

      assertEquals(Arrays.asList("HIGH", "HIGH", "NORMAL", "NORMAL", "HIGH", "HIGH", "LOW", "LOW"),
            column(run(null, view, range), 12));
      assertEquals(Arrays.asList(7L, 8L),
            column(run(null, view, with(range, "PriorityValueFilter", "%,LOW")), 3));
   }

   @Test
   public void foreignDataColumnsComeFromTheJoinedTable() throws Exception
   {
      // The database gets its own name, so the customer table exists only for this test's runs.
      String url = ExampleAuditTrail.create("columns_foreign");
      try (Connection connection = DriverManager.getConnection(url))
      {
         connection.createStatement().execute(
               "CREATE TABLE customer (name VARCHAR(40), rating INTEGER, segment VARCHAR(20))");
         PreparedStatement insert = connection.prepareStatement("INSERT INTO customer VALUES (?, ?, ?)");
         for (Object[] customer : new Object[][] {{"Miller", 1, "Retail"},
               {"Schmidt", 2, "Wholesale"}, {"Weber", 3, "Retail"}})
         {
            insert.setString(1, (String) customer[0]);
            insert.setInt(2, (Integer) customer[1]);
            insert.setString(3, (String) customer[2]);
            insert.executeUpdate();
         }
      }
      // Cutting at "<columnProvider" drops Amount and Notes. That leaves Customer at 12, Rating at
      // 13 and Segment at 14. The foreign provider matches each Customer value against
      // APP.CUSTOMER.NAME.
      View view = view(DATA_COLUMNS.substring(DATA_COLUMNS.indexOf("<columnProvider"))
            + "<columnProvider type='ag.carnot.reporting.ForeignDataDescriptor' name='C'>\n"
            + "<property name='qualifiedForeignJoinColumnName'>APP.CUSTOMER.NAME</property>\n"
            + "<property name='joinColumnName'>Customer</property>\n"
            + xmlColumn("ForeignDataColumn", "Rating", "Long", "qualifiedForeignColumnName",
                  "APP.CUSTOMER.RATING")
            + xmlColumn("ForeignDataColumn", "Segment", "String", "qualifiedForeignColumnName",
                  "APP.CUSTOMER.SEGMENT")
            + "</columnProvider>\n");

      Object[][] rows = run(url, view, RANGE.split(";"));
      // Instances 1, 2, 5 and 6 get rating 1, instances 3 and 4 get 2, and instances 7 and 8 get
      // 3. This follows from which of the three inserted customers each instance names.
      assertEquals(Arrays.asList(1L, 1L, 2L, 2L, 1L, 1L, 3L, 3L), column(rows, 13));
      // Row 2 is instance 3, whose customer has the Wholesale segment.
      assertEquals("Wholesale", rows[2][14]);
      assertEquals(Arrays.asList(3L, 4L),
            column(run(url, view, with(RANGE.split(";"), "SegmentValueFilter", "%,Whole%")), 3));
      // The empty first part adds no condition, so the ratings 2 and 3 select instances 3, 4, 7
      // and 8.
      assertEquals(Arrays.asList(3L, 4L, 7L, 8L),
            column(run(url, view, with(RANGE.split(";"), "RatingValueFilter", ",2,3")), 3));
   }

   @Test
   public void startingProcessIdIsTheDefinitionOfTheStartingActivity() throws Exception
   {
      // A predefined foreign provider is selected by its tableId. With useOuterJoin, instances the
      // join finds nothing for still appear, with null in the column.
      View view = view("<columnProvider type='ag.carnot.reporting.PredefinedForeignDataDescriptor'"
            + " name='StartingProcess'>\n"
            + "<property name='qualifiedForeignJoinColumnName'>dummySchema.dummyTable.ai_oid</property>\n"
            + "<property name='joinColumnName'>StartingActivityInstance</property>\n"
            + "<property name='useOuterJoin'>true</property>\n"
            + "<property name='tableId'>STARTING_PROCESS_ID</property>\n"
            + xmlColumn("ForeignDataColumn", "StartingProcessID", "String",
                  "qualifiedForeignColumnName", "dummySchema.dummyTable.Id")
            + "</columnProvider>\n");

      // The narrower end bound returns four instances, and the starting process ID sits at index
      // 12.
      Object[][] rows = run(null, view, "StartDate", "2026-01-05", "EndDate", "2026-01-06");
      assertEquals(Arrays.asList(null, "OrderProcess", null, "OrderProcess"), column(rows, 12));
   }

   @Test
   public void activityMetricsMeasureBetweenActivityEvents() throws Exception
   {
      // EnterOrder start to ShipOrder completion, and instance start to CheckCredit start
      View view = view(metrics("EnterToShip", "EnterOrder", "START", "ShipOrder", "COMPLETION")
            + metrics("UntilCheck", "", "START", "CheckCredit", "START"));

      // With this wider range only instances 1 and 9 come back. Each gets both metrics, at indexes
      // 12 and 13 in declaration order.
      Object[][] rows = run(null, view, "StartDate", "2026-01-01", "EndDate", "2026-02-28");
      assertEquals(Arrays.asList(1L, 9L), column(rows, 3));
      assertEquals(Arrays.asList(14400L, 3600L), Arrays.asList(rows[0]).subList(12, 14));
      assertEquals(Arrays.asList(14400L, 3600L), Arrays.asList(rows[1]).subList(12, 14));
   }

   @Test
   public void dateDataGroupsTheProcessStateReportByItsStoredDates() throws Exception
   {
      // The Due data and its values go into a separate database so that the example audit trail
      // stays unchanged.
      String url = ExampleAuditTrail.create("columns_due");
      try (Connection connection = DriverManager.getConnection(url))
      {
         connection.createStatement().execute("INSERT INTO data (oid, model, id, name, description)"
               + " VALUES (5, 1, 'Due', 'Due', 'Due date')");
         PreparedStatement insert = connection.prepareStatement("INSERT INTO data_value (oid, model,"
               + " data, processInstance, type_key, number_value) VALUES (?, 1, 5, ?, 9, ?)");
         // Each array holds the data_value oid, the process instance and the number stored as the
         // Due value. The values go to instances 1 and 3.
         for (long[] value : new long[][] {{101, 1, 1767830400000L}, {103, 3, 1768003200000L}})
         {
            insert.setLong(1, value[0]);
            insert.setLong(2, value[1]);
            insert.setLong(3, value[2]);
            insert.executeUpdate();
         }
      }
      View view = View.readFromXML("<view type='ag.carnot.reporting.ProcessInstanceStateView'"
            + " name='ProcessState' version='4.9.0' cumulated='true' cumulationIntervalType='month'"
            + " groupByColumns='Due' provideEmptyGroupValues='true' addTotalActiveTimeColumn='false'"
            + " useExpressionBuilder='false'>\n" + xmlColumn("DataColumn", "Due", "Long", "dataID", "Due")
            + "</view>");
      // The state view has its own column layout, so the Due column is found by its label rather
      // than by a fixed index.
      List labels = Arrays.asList(AuditTrailFixture.service().getMetaData(view).getColumnLabels());

      Object[][] rows = run(url, view, "StartDate", "2026-01-01", "EndDate", "2026-02-28");
      // Only distinct values matter here. The null value is removed because other rows of the
      // report hold null in Due. What is left must be exactly the two stored numbers.
      HashSet<Object> dues = new HashSet<Object>(column(rows, labels.indexOf("Due")));
      dues.remove(null);
      assertEquals(new HashSet<Object>(Arrays.asList(1767830400000L, 1768003200000L)), dues);
   }

   /**
    * Builds one column element with its type under ag.carnot.reporting and its value type under
    * java.lang. The arguments are pasted in unescaped, so they must not contain quotes, '<' or
    * '&'.
    */
   static String xmlColumn(String type, String name, String valueType, String property, String value)
   {
      return "<column type='ag.carnot.reporting." + type + "' name='" + name
            + "' columntype='java.lang." + valueType + "'>\n<property name='" + property + "'>"
            + value + "</property>\n</column>\n";
   }

   /**
    * Both endpoints are fixed to the OrderProcess definition. An empty activity ID is passed
    * through as is, as UntilCheck does to measure from the instance start.
    */
   private static String metrics(String name, String from, String fromEvent, String to,
         String toEvent)
   {
      return "<column type='ag.carnot.reporting.ActivityMetricsColumn' name='" + name
            + "' columntype='java.lang.Long'>\n"
            + "<property name='fromProcessDefinitionID'>OrderProcess</property>\n"
            + "<property name='fromActivityID'>" + from + "</property>\n"
            + "<property name='fromActivityEvent'>" + fromEvent + "</property>\n"
            + "<property name='toProcessDefinitionID'>OrderProcess</property>\n"
            + "<property name='toActivityID'>" + to + "</property>\n"
            + "<property name='toActivityEvent'>" + toEvent + "</property>\n</column>\n";
   }
}
