/*
 * Attaches one handler to both the SQL and the Performance logger, then runs the same report three
 * times with different slow-statement thresholds. It checks that statements are traced and that
 * only statements over the threshold are reported as slow. The handler sorts each record by its
 * message prefix into the traced or slow list, which the test inspects between runs. The finally
 * block resets the threshold and detaches the handler.
 */
package ag.carnot.reporting.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.carnot.config.Parameters;
import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.Parameter;
import ag.carnot.reporting.View;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class MonitoringTest
{
   /**
    * The threshold is in milliseconds and set through Parameters; the test resets it to null in
    * finally.
    */
   private static final String THRESHOLD = "Carnot.Engine.Tuning.DB.slowStatementTracingThreshold";

   private final List<String> traced = new ArrayList<String>();

   private final List<String> slow = new ArrayList<String>();

   @Test
   public void statementsAreTracedAndSlowOnesReported() throws Exception
   {
      Logger sql = Logger.getLogger("ag.carnot.reporting.monitoring.SQL");
      Logger performance = Logger.getLogger("ag.carnot.reporting.monitoring.Performance");
      Handler handler = new Handler()
      {
         public void publish(LogRecord record)
         {
            String message = record.getMessage();
            // Trace messages start with "Executing SQL: ". Anything else must be a "Slow SQL:
            // <n>ms" line followed by the statement, and only the statement part is kept so the
            // two lists can be compared.
            if (message.startsWith("Executing SQL: "))
            {
               traced.add(message.substring("Executing SQL: ".length()));
            }
            else
            {
               assertTrue(message, message.matches("(?s)Slow SQL: \\d+ms\n.*"));
               slow.add(message.substring(message.indexOf('\n') + 1));
            }
         }

         public void flush()
         {
         }

         public void close()
         {
         }
      };
      sql.addHandler(handler);
      performance.addHandler(handler);
      try
      {
         runReport();
         assertTrue(traced.get(traced.size() - 1).endsWith(" order by pi.startTime"));
         // With no threshold set, no statement counts as slow.
         assertEquals(0, slow.size());

         // A threshold of one hour: no statement of this report takes that long.
         Parameters.instance().set(THRESHOLD, "3600000");
         runReport();
         assertEquals(0, slow.size());

         traced.clear();
         // With zero every statement is slow, so after clearing traced the two lists must match
         // entry by entry.
         Parameters.instance().set(THRESHOLD, "0");
         runReport();
         assertTrue(traced.size() >= 2);
         assertEquals(traced, slow);
      }
      finally
      {
         Parameters.instance().set(THRESHOLD, null);
         sql.removeHandler(handler);
         performance.removeHandler(handler);
      }
   }

   private static void runReport() throws Exception
   {
      View view = AuditTrailFixture.view("ProcessInstance");
      List parameters = view.getParameters();
      Object[] values = new Object[parameters.size()];
      for (int i = 0; i < values.length; i++)
      {
         values[i] = ((Parameter) parameters.get(i)).getDefaultValue();
      }
      // Parameters 4 and 5 are overwritten with a date range, for which the report must return ten
      // rows.
      values[4] = "2026-01-01 00:00:00";
      values[5] = "2026-03-01 00:00:00";
      assertEquals(10, AuditTrailFixture.service().executeQuery(view, values).length);
   }
}
