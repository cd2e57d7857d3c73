/*
 * Loads process models through both query services and walks them with the metamodel. The
 * audit-trail test builds its own example database and reads the active model. It then inserts a
 * second model row, with its XML stored in chunks, and expects the same service to return that
 * model on the next call. The file tests read an XML and an XPDL model and check the error
 * messages for a missing file and for a JNDI-style name. They also evaluate metamodel paths into
 * arrays of rows.
 */
package ag.carnot.reporting.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.ResultSetMetaData;
import ag.carnot.reporting.example.ExampleAuditTrail;
import ag.carnot.reporting.example.ReportExample;
import ag.carnot.reporting.metamodel.AttributeCategory;
import ag.carnot.reporting.metamodel.AttributeUtil;
import ag.carnot.reporting.metamodel.Metamodel;
import ag.carnot.reporting.metamodel.Path;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.IProcessDefinition;
import ag.carnot.workflow.model.beans.ProcessDefinitionBean;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.Test;

public class ModelTest
{
   private static final String MODEL_FILE = "src/test/resources/models/order-model.xml";

   @Test
   public void activeModelComesFromTheAuditTrailAndReloadsWhenANewerOneIsDeployed()
         throws Exception
   {
      // The fixture URL itself is not used; the test works on a separate example database named
      // "models".
      AuditTrailFixture.url();
      String url = ExampleAuditTrail.create("models");
      ProcessDatabaseQueryServiceEJB service = new ProcessDatabaseQueryServiceEJB(null,
            ExampleAuditTrail.DRIVER, url, null, null, null, null, null,
            ReportExample.WORKTIME_CALCULATOR);
      // At this point the example database holds only model 1.
      IModel model = service.getActiveModel();
      assertEquals(1, model.getModelOID());
      assertNotNull(model.findProcessDefinition("OrderProcess"));
      assertNotNull(service.getActiveModelType());

      String xml = new String(Files.readAllBytes(
            Paths.get("example/src/main/resources/model.xml")), "UTF-8");
      // Model 2 becomes valid one second before now, and its deployment stamp lies one minute
      // after now.
      long now = System.currentTimeMillis();
      // model2 copies the partition of model 1, and chunk stores text rows in string_data linked
      // to objectid 2.
      try (Connection connection = DriverManager.getConnection(url);
            PreparedStatement model2 = connection.prepareStatement(
                  "INSERT INTO model (oid, partition, validFrom, validTo, deploymentStamp)"
                        + " SELECT 2, partition, ?, 0, ? FROM model WHERE oid = 1");
            PreparedStatement chunk = connection.prepareStatement(
                  "INSERT INTO string_data (oid, objectid, data_type, data) VALUES (?, 2, 'model', ?)"))
      {
         model2.setLong(1, now - 1000);
         model2.setLong(2, now + 60000);
         model2.executeUpdate();
         // Splits the XML into CHUNK_SIZE pieces, with each oid being 1000 plus the start offset
         // so oids rise with position. For example, with a chunk size of 100 the pieces get oids
         // 1000, 1100 and 1200.
         for (int start = 0; start < xml.length(); start += ExampleAuditTrail.CHUNK_SIZE)
         {
            chunk.setLong(1, 1000 + start);
            chunk.setString(2, xml.substring(start,
                  Math.min(xml.length(), start + ExampleAuditTrail.CHUNK_SIZE)));
            chunk.executeUpdate();
         }
      }
      // The same service instance now returns model 2, which defines CreditCheck.
      model = service.getActiveModel();
      assertEquals(2, model.getModelOID());
      assertNotNull(model.findProcessDefinition("CreditCheck"));
   }

   @Test
   public void modelFromAFile() throws Exception
   {
      IModel model = new ProcessModelQueryServiceEJB(MODEL_FILE).getModel();
      assertEquals("Order", model.findProcessDefinition("Order").getId());
      // The XPDL form of the model must also yield the Ship activity.
      IModel xpdl = new ProcessModelQueryServiceEJB("src/test/resources/models/order-model.xpdl")
            .getModel();
      assertNotNull(xpdl.findProcessDefinition("Order").findActivity("Ship"));

      ResultSetMetaData metaData = new ProcessModelQueryServiceEJB(MODEL_FILE)
            .getMetaData(AuditTrailFixture.view("ProcessInstance"));
      assertEquals(metaData.getColumnNames().length, metaData.getColumnLabels().length);
      assertEquals("ID", metaData.getColumnNames()[0]);

      try
      {
         new ProcessModelQueryServiceEJB("src/test/resources/models/missing.xml");
         fail();
      }
      catch (RuntimeException e)
      {
         // The exception message must name the missing file.
         assertTrue(e.getMessage().contains("missing.xml"));
      }
      try
      {
         // the factory refuses the database service here (see MetaDataTest)
         new ProcessModelQueryServiceEJB("java:comp/env/jdbc/AuditTrail|APP");
         fail();
      }
      catch (RuntimeException e)
      {
         assertTrue(e.getMessage().contains("license"));
      }
   }

   @Test
   public void metamodelPathsEvaluateAgainstTheModel() throws Exception
   {
      IModel model = new ProcessModelQueryServiceEJB(MODEL_FILE).getModel();
      // The path yields seven activity rows; row 2 describes Ship, with null in its third field.
      Object[][] activities = new Path("/modelVersions/processDefinitions/activities")
            .evaluateAgainstModel(model, new Object[3]);
      assertEquals(7, activities.length);
      assertArrayEquals(new Object[] {"Ship", "Ship", null, "Manual", "None", "None", "While",
            "notShipped"}, activities[2]);

      // Only fields 0, 3, 4 and 5 of each application row are compared.
      Object[][] applications = new Path("/modelVersions/applications")
            .evaluateAgainstModel(model, new Object[2]);
      assertArrayEquals(new Object[] {"CreditCheck", "sessionBean", "false", "CheckCredit"},
            new Object[] {applications[0][0], applications[0][3], applications[0][4],
                  applications[0][5]});
      assertArrayEquals(new Object[] {"OrderForm", "jfc", "true", "EnterOrder"},
            new Object[] {applications[1][0], applications[1][3], applications[1][4],
                  applications[1][5]});

      IProcessDefinition order = model.findProcessDefinition("Order");
      // A path relative to the process metamodel, evaluated against one process definition for the
      // column "id", returns EnterOrder.
      assertEquals("EnterOrder", new Path(Metamodel.getInstance().process, "/activities")
            .evaluateAgainstModelElement(order, new Object[1], "id"));

      // The Order process definition carries exactly one attribute category, "test".
      List categories = AttributeUtil.getAttributeCategories((ProcessDefinitionBean) order);
      assertEquals(1, categories.size());
      assertEquals("test", ((AttributeCategory) categories.get(0)).getId());
   }
}
