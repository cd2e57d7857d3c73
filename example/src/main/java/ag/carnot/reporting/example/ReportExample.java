/*
 * Starts BIRT's platform, builds the in-memory example audit trail and constructs the query
 * service on it. It then reads the view from the file named by the first argument, fills its
 * parameter values, and prints the service's column labels followed by each result row, with
 * fields joined by " | ". Platform.shutdown runs in the finally block, so it also follows a
 * missing file or a failing query.
 */
package ag.carnot.reporting.example;

import ag.carnot.reporting.Parameter;
import ag.carnot.reporting.ResultSetMetaData;
import ag.carnot.reporting.View;
import ag.carnot.reporting.beans.ProcessDatabaseQueryServiceEJB;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.birt.core.framework.Platform;

/**
 * Runs one report over the example audit trail and prints its column labels and rows.
 * <p>
 * Arguments: the view XML file, then the parameter values in the view's parameter order; a
 * parameter without a value takes its default.
 */
public class ReportExample
{
   public static final String WORKTIME_CALCULATOR =
         "ag.carnot.reporting.worktime.ElapsedTimeWorktimeCalculator";

   public static void main(String[] args) throws Exception
   {
      Platform.startup();
      try
      {
         String url = ExampleAuditTrail.create("example");
         ProcessDatabaseQueryServiceEJB service = new ProcessDatabaseQueryServiceEJB(null,
               ExampleAuditTrail.DRIVER, url, null, null, ExampleAuditTrail.PARTITION_ID, null,
               null, WORKTIME_CALCULATOR);

         View view = View.readFromXML(new String(Files.readAllBytes(Paths.get(args[0])),
               StandardCharsets.UTF_8).trim());
         List parameters = view.getParameters();
         Object[] values = new Object[parameters.size()];
         for (int i = 0; i < values.length; i++)
         {
            // args[0] is the view file, so parameter i takes args[i + 1]. With args {view.xml,
            // "P1"}, parameter 0 gets "P1" and every later one gets its default. Arguments are
            // passed on as strings.
            values[i] = i + 1 < args.length
                  ? args[i + 1]
                  : ((Parameter) parameters.get(i)).getDefaultValue();
         }

         ResultSetMetaData metaData = service.getMetaData(view);
         System.out.println(String.join(" | ", metaData.getColumnLabels()));
         for (Object[] row : service.executeQuery(view, values))
         {
            // String.valueOf prints a null field, such as the end of an instance still running, as
            // "null".
            System.out.println(Arrays.stream(row).map(String::valueOf)
                  .collect(Collectors.joining(" | ")));
         }
      }
      finally
      {
         Platform.shutdown();
      }
   }
}
