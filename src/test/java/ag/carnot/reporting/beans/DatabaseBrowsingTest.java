/*
 * Exercises the database-browsing side of the audit-trail query service. It covers listing tables
 * and views as a DatabaseDefinition, loading one table's columns on demand, and resolving the
 * partition OID through PartitionInfoImpl. The first test creates a schema and a view before
 * building the service, so both schema arguments can be seen to take effect. The second covers the
 * default, unknown and empty-partition cases.
 */
package ag.carnot.reporting.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ag.carnot.db.jdbc.DerbyDbDescriptor;
import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.PartitionInfoImpl;
import ag.carnot.reporting.example.ExampleAuditTrail;
import ag.carnot.reporting.metadata.ColumnDefinition;
import ag.carnot.reporting.metadata.DatabaseDefinition;
import ag.carnot.reporting.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class DatabaseBrowsingTest
{
   @Test
   public void listsTablesAndLoadsTheirColumns() throws Exception
   {
      String url = AuditTrailFixture.url();
      try (Connection connection = DriverManager.getConnection(url);
            Statement statement = connection.createStatement())
      {
         // The schema name matches the pattern "rep%" passed to the service below, so its view is
         // expected next to the tables of schema "app".
         statement.execute("CREATE SCHEMA reports");
         statement.execute("CREATE VIEW reports.open_instances AS SELECT oid FROM process_instance");
      }
      ProcessDatabaseQueryServiceEJB service = new ProcessDatabaseQueryServiceEJB(null,
            ExampleAuditTrail.DRIVER, url, null, null, ExampleAuditTrail.PARTITION_ID, "app",
            "rep%", null);
      DatabaseDefinition definition = service.getDatabaseDefinition();

      // Lookups use upper-case qualified names, as Derby stores unquoted identifiers.
      TableDefinition model = definition.findTableDefinitionByQualifiedName("APP.MODEL");
      assertNotNull(model);
      assertEquals("TABLE", model.getType());
      assertEquals("VIEW",
            definition.findTableDefinitionByQualifiedName("REPORTS.OPEN_INSTANCES").getType());

      // The table list alone does not fill in columns; updateTableDefinition loads them, after
      // which the definition also finds a column by its qualified name.
      service.updateTableDefinition(model);
      ColumnDefinition stamp = model.findColumnDefinitionByName("DEPLOYMENTSTAMP");
      assertEquals("BIGINT", stamp.getType());
      // A lower bound, so that extra columns in the fixture table do not break the test.
      assertTrue(model.getColumnDefinitions().size() >= 5);
      assertNotNull(definition.findColumnDefinitionByQualifiedName("APP.MODEL.OID"));
   }

   @Test
   public void resolvesThePartition() throws Exception
   {
      try (Connection connection = DriverManager.getConnection(AuditTrailFixture.url()))
      {
         // A null id resolves to the same OID as the fixture's own partition id.
         assertEquals(partitionOid(ExampleAuditTrail.PARTITION_ID, connection),
               partitionOid(null, connection));
         try
         {
            partitionOid("unknown", connection);
            fail();
         }
         catch (RuntimeException e)
         {
            assertEquals("The specified partition \"unknown\" does not exist in the audit trail.",
                  e.getMessage());
         }
      }
      // A fresh in-memory Derby database whose partition table has no rows makes the null-id
      // lookup fail with a different message.
      try (Connection empty = DriverManager.getConnection("jdbc:derby:memory:empty;create=true");
            Statement statement = empty.createStatement())
      {
         statement.execute("CREATE TABLE partition (oid BIGINT, id VARCHAR(50))");
         partitionOid(null, empty);
         fail();
      }
      catch (RuntimeException e)
      {
         assertEquals("The audit trail contains no partition.", e.getMessage());
      }
   }

   private static int partitionOid(String id, Connection connection)
   {
      // The lambda hands table names through unchanged.
      return new PartitionInfoImpl(id, connection, name -> name, new DerbyDbDescriptor())
            .getPartitionOid();
   }
}
