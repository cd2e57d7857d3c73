package ag.carnot.reporting.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.Parameter;
import ag.carnot.reporting.View;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The ProcessInstance report on the example audit trail (rows in audittrail-rows.sql).
 */
public class ProcessInstanceReportTest
{
   @Test
   public void reportsEachInstanceStartedInTheDateRange() throws Exception
   {
      // The end date is expanded to the end of its day, so instance 8 (started 01-09 08:00) counts.
      Object[][] rows = run(null, view(""), "StartDate", "2026-01-06", "EndDate", "2026-01-09");

      assertEquals(Arrays.asList(3L, 4L, 5L, 6L, 7L, 8L), column(rows, 3));
      assertArrayEquals(new Object[] {"OrderProcess", "Order Process",
            "Enter, check and ship an order", 3L, 2, 1L, 0L, 3L, new Timestamp(1767686400000L),
            new Timestamp(1767708000000L), 21600L, 21600L}, rows[0]);
      assertArrayEquals(new Object[] {"CreditCheck", "Credit Check", "Checks the credit limit", 4L,
            2, 1L, 7L, 3L, new Timestamp(1767693600000L), new Timestamp(1767704400000L), 10800L,
            10800L}, rows[1]);
      // still active: no end
      assertEquals(null, rows[2][9]);
   }

   @Test
   public void filtersNarrowTheRows() throws Exception
   {
      View view = view("");
      String[] range = {"StartDate", "2026-01-06", "EndDate", "2026-01-09"};
      assertEquals(Arrays.asList(4L, 6L),
            column(run(null, view, with(range, "ProcessID", "CreditCheck")), 3));
      assertEquals(Arrays.asList(3L, 8L), column(run(null, view,
            with(range, "ProcessName", "Order%", "ProcessInstanceState", "2,3")), 3));
      assertEquals(Arrays.asList(3L, 5L),
            column(run(null, view, with(range, "ProcessInstanceOID", "3,5")), 3));
      assertEquals(Arrays.asList(4L, 7L),
            column(run(null, view, with(range, "ProcessDuration", "7200,10800")), 3));
      assertEquals(Arrays.asList(3L, 5L, 6L, 8L),
            column(run(null, view, with(range, "ProcessWorktime", "20000")), 3));
   }

   @Test
   public void exampleViewAddsTheActiveTimesFromTheHistory() throws Exception
   {
      // Active time of an instance and its sub-instances, and of the sub-instance it started.
      Object[][] rows = run(null, AuditTrailFixture.view("ProcessInstance"), "StartDate",
            "2026-01-05", "EndDate", "2026-01-08");

      assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L), column(rows, 3));
      assertEquals(Arrays.asList(21600L, 7200L, new Timestamp(1767603600000L),
            new Timestamp(1767610800000L)), Arrays.asList(rows[0]).subList(12, 16));
      assertEquals(Arrays.asList(7200L, null, null, null), Arrays.asList(rows[1]).subList(12, 16));
      assertEquals(Arrays.asList(32400L, 10800L), Arrays.asList(rows[2]).subList(12, 14));
      assertEquals(Arrays.asList(3600L, null), Arrays.asList(rows[6]).subList(12, 14));
      // the example's user columns: Amount, Order customer and city (the data of the scope
      // instance 1 for the credit check 2), cost center of the process definition
      assertEquals(Arrays.asList(100L, "Miller", "Berlin", "CC-100"),
            Arrays.asList(rows[0]).subList(16, 20));
      assertEquals(Arrays.asList(100L, "Miller", "Berlin", "CC-200"),
            Arrays.asList(rows[1]).subList(16, 20));
   }

   @Test
   public void exampleViewAppliesTheStateAndOidFilters() throws Exception
   {
      View view = AuditTrailFixture.view("ProcessInstance");
      String[] january = {"StartDate", "2026-01-01", "EndDate", "2026-01-31"};
      assertEquals(Arrays.asList(1L, 3L), column(run(null, view,
            with(january, "ProcessID", "OrderProcess", "ProcessInstanceState", "2")), 3));
      assertEquals(Arrays.asList(3L),
            column(run(null, view, with(january, "ProcessInstanceOID", "3")), 3));
   }

   /**
    * A ProcessInstance view without the active time option, with the given column elements.
    */
   static View view(String columns)
   {
      return View.readFromXML("<view type='ag.carnot.reporting.ProcessInstanceView' name='PI'"
            + " version='4.9.0' cumulated='false' addTotalActiveTimeColumn='false'"
            + " useExpressionBuilder='false'>\n" + columns + "</view>");
   }

   /**
    * Runs the view through the service on the database url (null: the example audit trail),
    * with the defaults of all parameters but the given name/value pairs.
    */
   static Object[][] run(String url, View view, String... nameValues) throws Exception
   {
      List parameters = view.getParameters();
      Object[] values = new Object[parameters.size()];
      for (int i = 0; i < values.length; i++)
      {
         Parameter parameter = (Parameter) parameters.get(i);
         values[i] = parameter.getDefaultValue();
         for (int n = 0; n < nameValues.length; n += 2)
         {
            if (nameValues[n].equals(parameter.getName()))
            {
               values[i] = nameValues[n + 1];
            }
         }
      }
      // url() also starts BIRT's platform, which the service needs.
      String exampleUrl = AuditTrailFixture.url();
      return AuditTrailFixture.service(url == null ? exampleUrl : url).executeQuery(view, values);
   }

   static String[] with(String[] first, String... more)
   {
      List<String> all = new ArrayList<String>(Arrays.asList(first));
      all.addAll(Arrays.asList(more));
      return all.toArray(new String[all.size()]);
   }

   static List<Object> column(Object[][] rows, int index)
   {
      List<Object> values = new ArrayList<Object>();
      for (Object[] row : rows)
      {
         values.add(row[index]);
      }
      return values;
   }
}
