/*
 * Checks that data columns are read from a cluster table when a cluster setup file maps their
 * data, and from the regular data tables otherwise. The first test builds an order_cluster table
 * whose values differ from the regular data and writes a setup file. It then runs a report with
 * and without the setting, including value filters, and compares the resulting columns. The second
 * test builds a Data2ClusterMapper directly and checks which columns get cluster info. Both tests
 * clear the settings and delete the setup file in finally, so later tests read the regular tables.
 */
package ag.carnot.reporting.reports;

import static ag.carnot.reporting.reports.ProcessInstanceReportTest.column;
import static ag.carnot.reporting.reports.ProcessInstanceReportTest.run;
import static ag.carnot.reporting.reports.ProcessInstanceReportTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ag.carnot.base.Pair;
import ag.carnot.config.Parameters;
import ag.carnot.reporting.IDataColumn;
import ag.carnot.reporting.Parameter;
import ag.carnot.reporting.View;
import ag.carnot.reporting.cluster.Data2ClusterMapper;
import ag.carnot.reporting.example.ExampleAuditTrail;
import ag.carnot.reporting.utils.ViewUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Data columns read from a data-cluster table when the setup "Carnot.Engine.DataClusterSetup"
 * maps their data to a slot, and from data_value otherwise.
 */
public class DataClusterTest
{
   @Test
   public void clusterSlotsReplaceTheDataValues() throws Exception
   {
      String url = ExampleAuditTrail.create("columns_cluster");
      try (Connection connection = DriverManager.getConnection(url))
      {
         // Each slot has a type column plus a string and a number column. The insert writes type 5
         // with a number for the amount and type 8 with a string for the name.
         connection.createStatement().execute("CREATE TABLE order_cluster (pi BIGINT,"
               + " amount_type INTEGER, amount_s VARCHAR(20), amount_n BIGINT,"
               + " name_type INTEGER, name_s VARCHAR(40), name_n BIGINT)");
         // values that differ from data_value, for the scope instances 1, 3 and 5 only
         PreparedStatement insert = connection.prepareStatement(
               "INSERT INTO order_cluster VALUES (?, 5, NULL, ?, 8, ?, 0)");
         // The amounts 101, 251 and 501 are each one above the data values 100, 250 and 500, so
         // the results show which source was read.
         for (Object[] row : new Object[][] {{1L, 101L, "Miller-C"}, {3L, 251L, "Schmidt-C"},
               {5L, 501L, "Miller-C"}})
         {
            insert.setLong(1, (Long) row[0]);
            insert.setLong(2, (Long) row[1]);
            insert.setString(3, (String) row[2]);
            insert.executeUpdate();
         }
      }
      Path setup = Files.createTempFile("cluster", ".txt");
      // Semicolon-separated lines. The cluster line gives the table and the instance column. Each
      // slot line gives the data id, an attribute path (empty for Amount) and the type, string and
      // number columns.
      Files.write(setup, Arrays.asList("cluster;ORDER_CLUSTER;PI",
            "slot;Amount;;AMOUNT_TYPE;AMOUNT_S;AMOUNT_N",
            "slot;Order;customer/name;NAME_TYPE;NAME_S;NAME_N"));
      // Amount is a plain data column. Customer and City come from the Order structured data, but
      // only customer/name has a slot.
      View view = view(UserColumnsTest.xmlColumn("DataColumn", "Amount", "Long", "dataID", "Amount")
            + "<columnProvider type='ag.carnot.reporting.StructDataDescriptor' name='Order'>\n"
            + "<property name='dataId'>Order</property>\n"
            + UserColumnsTest.xmlColumn("StructDataColumn", "Customer", "String", "xpath", "customer/name")
            + UserColumnsTest.xmlColumn("StructDataColumn", "City", "String", "xpath", "customer/city")
            + "</columnProvider>\n");
      String[] range = {"StartDate", "2026-01-05", "EndDate", "2026-01-09"};
      try
      {
         Parameters.instance().set("Carnot.Engine.DataClusterSetup", setup.toString());

         // the cluster is joined inner, so instances without a cluster row drop out; the city
         // has no slot and still comes from structured_data_value
         Object[][] rows = run(url, view, range);
         // Column 3 holds the instance OID, 12 the amount, 13 the customer and 14 the city.
         // Instances 2, 4 and 6 show the same cluster values as 1, 3 and 5. Six rows remain where
         // eight are returned without the setting, so instances 7 and 8 drop out.
         assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), column(rows, 3));
         assertEquals(Arrays.asList(101L, 101L, 251L, 251L, 501L, 501L), column(rows, 12));
         assertEquals(Arrays.asList("Miller-C", "Miller-C", "Schmidt-C", "Schmidt-C", "Miller-C",
               "Miller-C"), column(rows, 13));
         assertEquals(Arrays.asList("Berlin", "Berlin", "Hamburg", "Hamburg", "Munich", "Munich"),
               column(rows, 14));

         // values without "%" compare equal (several: IN), the others with LIKE
         assertEquals(Arrays.asList(3L, 4L, 5L, 6L), column(run(url, view,
               ProcessInstanceReportTest.with(range, "AmountValueFilter", "251,501",
                     "Order_CustomerValueFilter", "Sch%,Miller-C")), 3));
      }
      finally
      {
         Parameters.instance().set("Carnot.Engine.DataClusterSetup", null);
         Parameters.instance().set("ag.carnot.workflow.runtime.setup", null);
         Files.delete(setup);
      }
      // without the setting the data values are read again
      assertEquals(Arrays.asList(100L, 100L, 250L, 250L, 500L, 500L, 100L, 100L),
            column(run(url, view, range), 12));
   }

   @Test
   public void dataWithoutAttributeNameKeepsItsOwnFragments() throws Exception
   {
      Path setup = Files.createTempFile("cluster", ".txt");
      // Order has two slots: one with an empty path for the whole data, and one for customer/name.
      Files.write(setup, Arrays.asList("cluster;ORDER_CLUSTER;PI",
            "slot;Order;;WHOLE_TYPE;WHOLE_S;WHOLE_N",
            "slot;Order;customer/name;NAME_TYPE;NAME_S;NAME_N"));
      // a structured data column without xpath, listed before the column that has a slot
      View view = view("<columnProvider type='ag.carnot.reporting.StructDataDescriptor' name='Order'>\n"
            + "<property name='dataId'>Order</property>\n"
            + UserColumnsTest.xmlColumn("StructDataColumn", "Whole", "String", "xpath", "")
            + UserColumnsTest.xmlColumn("StructDataColumn", "Customer", "String", "xpath", "customer/name")
            + "</columnProvider>\n");
      List columns = ViewUtils.getDataColumns(view);
      // Every parameter gets its default value, because the mapper takes the full value array.
      Object[] values = new Object[view.getParameters().size()];
      for (int i = 0; i < values.length; i++)
      {
         values[i] = ((Parameter) view.getParameters().get(i)).getDefaultValue();
      }
      try
      {
         Parameters.instance().set("Carnot.Engine.DataClusterSetup", setup.toString());
         // The last argument maps the pair of Order and null to the single value 7.
         Data2ClusterMapper mapper = new Data2ClusterMapper(view, columns, values, false,
               Collections.singletonMap(new Pair("Order", null), Arrays.asList(7L)));
         // The Whole column, whose xpath is empty, gets no cluster info even though Order has a
         // slot with an empty path; Customer gets its slot.
         assertNull(mapper.getClusterInfo((IDataColumn) columns.get(0)));
         assertNotNull(mapper.getClusterInfo((IDataColumn) columns.get(1)));
      }
      finally
      {
         Parameters.instance().set("Carnot.Engine.DataClusterSetup", null);
         Parameters.instance().set("ag.carnot.workflow.runtime.setup", null);
         Files.delete(setup);
      }
   }
}
