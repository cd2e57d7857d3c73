package ag.carnot.reporting;

import ag.carnot.reporting.beans.ProcessDatabaseQueryServiceEJB;
import ag.carnot.reporting.example.ExampleAuditTrail;
import ag.carnot.reporting.example.ReportExample;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.birt.core.framework.Platform;

/**
 * The host's part for the tests, as the example does it: BIRT's platform, the example audit trail
 * on Derby, and the service constructed directly.
 */
public class AuditTrailFixture
{
   private static String url;

   public static synchronized String url() throws Exception
   {
      if (url == null)
      {
         Platform.startup();
         url = ExampleAuditTrail.create("tests");
      }
      return url;
   }

   public static ProcessDatabaseQueryServiceEJB service() throws Exception
   {
      return service(url());
   }

   /**
    * The service on another audit trail, such as one a test made with ExampleAuditTrail.create.
    */
   public static ProcessDatabaseQueryServiceEJB service(String url)
   {
      return new ProcessDatabaseQueryServiceEJB(null, ExampleAuditTrail.DRIVER, url, null, null,
            ExampleAuditTrail.PARTITION_ID, null, null, ReportExample.WORKTIME_CALCULATOR);
   }

   public static View view(String reportType) throws Exception
   {
      return View.readFromXML(new String(Files.readAllBytes(
            Paths.get("example/views/" + reportType + ".xml")), "UTF-8"));
   }
}
