/*
 * Checks the column metadata a view yields from the audit-trail service and from the model-file
 * service. It also checks that every view class and every predefined column has a bundle label,
 * and that the factory refuses both service kinds without a license. Names and Java types must
 * agree across the two services. Labels differ: the database service returns the names as labels,
 * while the model service looks them up in a bundle.
 */
package ag.carnot.reporting.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.ProcessInstanceView;
import ag.carnot.reporting.QueryServiceFactory;
import ag.carnot.reporting.ResultSetMetaData;
import ag.carnot.reporting.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.CreateException;

import org.junit.Test;

public class MetaDataTest
{
   private static final String MODEL_FILE = "src/test/resources/models/order-model.xml";

   private static final String LICENCE_MESSAGE =
         "No valid license was found for the reporting component. The query service cannot be created.";

   @Test
   public void metaDataOfAReportWithUserColumns() throws Exception
   {
      View view = AuditTrailFixture.view("ProcessInstance");
      // Sixteen predefined process-instance columns come first, followed by the fixture's four
      // user columns; Order_Customer and Order_City carry their provider prefix.
      String[] names = {"ID", "Name", "Description", "OID", "State", "StartingUser",
            "StartingActivityInstance", "RootProcessInstance", "StartTimestamp", "EndTimestamp",
            "ProcessDuration", "ProcessWorktime", "TotalActiveTime", "SubProcessTotalActiveTime",
            "SubProcessStartTimestamp", "SubProcessEndTimestamp", "Amount", "Order_Customer",
            "Order_City", "CostCenter"};
      // Short aliases keep the types array aligned with the names position by position; State is
      // the only Integer column.
      String s = "java.lang.String", l = "java.lang.Long", t = "java.sql.Timestamp";
      String[] types = {s, s, s, l, "java.lang.Integer", l, l, l, t, t, l, l, l, l, t, t, l, s, s,
            s};

      ResultSetMetaData database = AuditTrailFixture.service().getMetaData(view);
      assertEquals("ProcessInstance", database.getViewName());
      assertArrayEquals(names, database.getColumnNames());
      assertArrayEquals(types, database.getColumnTypeNames());
      // The database service returns the column names as labels unchanged.
      assertArrayEquals(names, database.getColumnLabels());

      ResultSetMetaData model = new ProcessModelQueryServiceEJB(MODEL_FILE).getMetaData(view);
      assertArrayEquals(names, model.getColumnNames());
      assertArrayEquals(types, model.getColumnTypeNames());
      // user-defined columns have no label in the bundle
      assertArrayEquals(new String[] {"ID", "Name", "Description", "OID", "State", "Starting User",
            "Starting Activity Instance", "Root Process Instance", "Start Timestamp",
            "End Timestamp", "Process Duration", "Process Worktime", "Total Active Time",
            "Sub-Process Total Active Time", "Sub-Process Start Timestamp",
            "Sub-Process End Timestamp", "!Column.Amount!", "!Column.Customer!", "!Column.City!",
            "!Column.CostCenter!"}, model.getColumnLabels());
   }

   @Test
   public void everyViewAndPredefinedColumnHasABundleLabel() throws Exception
   {
      List<String> labels = new ArrayList<String>();
      // For each view class, collects its label plus the column labels of a fresh instance, both
      // plain and cumulated. Process-instance views get the total-active-time column switched on
      // so that its label is covered too.
      for (Object viewClass : View.getAllViewClasses())
      {
         labels.add(View.getLabel((Class) viewClass));
         View view = (View) ((Class) viewClass).getConstructor().newInstance();
         if (view instanceof ProcessInstanceView)
         {
            view.setAddingTotalActiveTimeColumn(true);
         }
         for (boolean cumulated : new boolean[] {false, true})
         {
            view.setCumulated(cumulated);
            labels.addAll(Arrays.asList(
                  new ProcessModelQueryServiceEJB(MODEL_FILE).getMetaData(view).getColumnLabels()));
         }
      }
      // Exactly ten view classes are expected.
      assertEquals(10, View.getAllViewClasses().size());
      assertEquals("Process Instances", View.getLabel(ProcessInstanceView.class));
      for (String label : labels)
      {
         // A missing bundle entry appears as "!key!", so any label starting with "!" fails the
         // test and names itself in the message.
         assertFalse(label, label.startsWith("!"));
      }
   }

   @Test
   public void factoryRefusesWithoutLicence()
   {
      try
      {
         // The same license message is expected from the database service with all-null arguments
         // and from the model service given a valid model file.
         QueryServiceFactory.getInstance().createProcessDatabaseQueryService(null, null, null,
               null, null, null, null, null, null);
         fail();
      }
      catch (CreateException e)
      {
         assertEquals(LICENCE_MESSAGE, e.getMessage());
      }
      try
      {
         QueryServiceFactory.getInstance().createProcessModelQueryService(MODEL_FILE);
         fail();
      }
      catch (CreateException e)
      {
         assertEquals(LICENCE_MESSAGE, e.getMessage());
      }
   }
}
