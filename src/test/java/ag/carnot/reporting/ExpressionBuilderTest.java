/*
 * Checks expression-based filtering of ProcessInstanceView against the example audit trail. Each
 * query test puts an expression into a view template and runs it through the fixture's service.
 * All parameters keep their defaults except the state, an optional process name and a fixed date
 * range, and the test compares the process instance OIDs returned. The last test checks that
 * unknown identifiers and malformed parameter references are refused with exact messages.
 */
package ag.carnot.reporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ag.carnot.reporting.utils.ViewUtils;

import java.util.List;

import org.junit.Test;

public class ExpressionBuilderTest
{
   /**
    * The expression goes into the CDATA block at %s. The view declares the data column Amount and
    * the struct column Customer, read from Order at customer/name, and the expression refers to
    * both by these names.
    */
   private static final String VIEW = "<view type='ag.carnot.reporting.ProcessInstanceView'"
         + " name='ProcessInstance' version='4.9.0' cumulated='false' useExpressionBuilder='true'>\n"
         + "<expression>\n<![CDATA[%s]]>\n</expression>\n"
         + "<column type='ag.carnot.reporting.DataColumn' name='Amount' columntype='java.lang.Long'>\n"
         + "<property name='dataID'>Amount</property>\n</column>\n"
         + "<columnProvider type='ag.carnot.reporting.StructDataDescriptor' name='Order'>\n"
         + "<property name='dataId'>Order</property>\n"
         + "<column type='ag.carnot.reporting.StructDataColumn' name='Customer'"
         + " columntype='java.lang.String'>\n<property name='xpath'>customer/name</property>\n"
         + "</column>\n</columnProvider>\n</view>";

   /**
    * Runs the view with the given expression and value of ProcessInstanceState (and of
    * ProcessName, if given); answers the process instance oids.
    */
   private static Object[] oids(String expression, String state, String... name) throws Exception
   {
      View view = View.readFromXML(String.format(VIEW, expression));
      List parameters = view.getParameters();
      Object[] values = new Object[parameters.size()];
      for (int i = 0; i < values.length; i++)
      {
         values[i] = ((Parameter) parameters.get(i)).getDefaultValue();
      }
      // Indexes follow the order in which ProcessInstanceView's constructor adds its parameters: 1
      // is ProcessName, 3 ProcessInstanceState, and 4 and 5 StartDate and EndDate, given in
      // Timestamp text form.
      values[3] = state;
      if (name.length > 0)
      {
         values[1] = name[0];
      }
      values[4] = "2026-01-01 00:00:00";
      values[5] = "2026-03-01 00:00:00";
      Object[][] rows = AuditTrailFixture.service().executeQuery(view, values);
      Object[] oids = new Object[rows.length];
      for (int i = 0; i < rows.length; i++)
      {
         // Column 3 of each row holds the process instance OID, in the order evaluateResultSet
         // fills a row.
         oids[i] = rows[i][3];
      }
      return oids;
   }

   @Test
   public void expressionSelectsTheRows() throws Exception
   {
      // states: 5 and 6 active, 7 aborted, 8 interrupted, the others completed; amounts 500
      // for 5 and 6; customer Weber for 7 and 8. ProcessInstanceState is an identifier of the
      // expression, so its value 2 is no filter of its own.
      assertArrayEquals(new Object[] {5L, 6L, 7L}, oids("ProcessInstanceState <>"
            + " ${DataSetParameter.ProcessInstanceState}\nand (Amount > 250 or Customer = 'Weber'"
            + " and State = 1) and StartTimestamp < ${DataSetParameter.EndDate.getTime()}", "2"));
   }

   /**
    * The ProcessName value contains a comma, a dollar sign and a backslash, and the expected rows
    * require it to reach the query unchanged.
    */
   @Test
   public void parameterValuesAreInsertedAsTheyAre() throws Exception
   {
      // amount 100 for 1, 7 and 8, all of the order process; ProcessName filters as well
      assertArrayEquals(new Object[] {1L, 7L, 8L}, oids("Amount = 100 and Customer <>"
            + " ${DataSetParameter.ProcessName}", "%", "Order Process,$1\\"));
   }

   /**
    * The literal '2026-1-20 12:00:00' shows that a single-digit month and a time of day are both
    * accepted.
    */
   @Test
   public void dateLiteralsBecomeEpochMilliseconds() throws Exception
   {
      // instances start from 5 to 9 January and on 2 February, so the time zone does not matter
      assertArrayEquals(new Object[] {5L, 6L, 9L, 10L}, oids("StartTimestamp > '2026-01-20'"
            + " or Amount = 500 and StartTimestamp < '2026-1-20 12:00:00'", "%"));
   }

   @Test
   public void unknownNamesFail() throws Exception
   {
      try
      {
         oids("Amount > 1 and Volume = 2", "%");
         fail();
      }
      catch (ProcessDatabaseQueryException e)
      {
         // The service wraps the parser's failure, so the test walks the cause chain down to the
         // innermost exception and checks its message.
         Throwable cause = e;
         while (cause.getCause() != null)
         {
            cause = cause.getCause();
         }
         assertEquals("Unknown identifier: Volume", cause.getMessage());
      }

      // validateParameterExpression checks parameter references against the view's parameters
      // without running a query. The refused cases are an unknown parameter, a prefix other than
      // DataSetParameter, a Timestamp parameter without toString() or getTime(), and any method
      // call on a String parameter.
      View view = new ProcessInstanceView();
      String[][] refused = {
            {"${DataSetParameter.Priority}",
                  "Unknown parameter referenced by expression: ${DataSetParameter.Priority}"},
            {"${Parameter.StartDate}", "Unknown expression: ${Parameter.StartDate}"},
            {"${DataSetParameter.StartDate}", "Currently parameters of type class"
                  + " java.sql.Timestamp have to get called methods toString() or getTime() on it:"
                  + " ${DataSetParameter.StartDate}"},
            {"${DataSetParameter.ProcessID.trim()}", "Currently no method calls are supported for"
                  + " parameters of type class java.lang.String: ${DataSetParameter.ProcessID.trim()}"}};
      for (String[] expression : refused)
      {
         try
         {
            ViewUtils.validateParameterExpression(view, expression[0]);
            fail(expression[0]);
         }
         catch (RuntimeException e)
         {
            assertEquals(expression[1], e.getMessage());
         }
      }
   }
}
