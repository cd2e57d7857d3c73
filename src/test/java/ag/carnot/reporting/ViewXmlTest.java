/*
 * Checks that a view specification read from XML is written back as the same text, exposes its
 * attributes, and survives an encoded form. It also checks how older specifications name
 * structured columns, and how a column placed directly under the view is wrapped in a provider on
 * output. Each test parses a literal specification with View.readFromXML and compares
 * getXMLSpecification or the getters against the expected values.
 */
package ag.carnot.reporting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ViewXmlTest
{
   /**
    * SPEC holds one data column directly under the view and one structured column inside a
    * provider named Order. The round-trip test expects it back character for character, so
    * attribute order, quote style and line breaks all matter.
    */
   private static final String SPEC = "<view type='ag.carnot.reporting.ProcessInstanceStateView'"
         + " name='OrdersPerMonth' version='4.9.0' cumulated='true' cumulationIntervalType='month'"
         + " groupByColumns='Amount, Customer' provideEmptyGroupValues='true'"
         + " addTotalActiveTimeColumn='false' useExpressionBuilder='true'>\n"
         + "<expression>\n<![CDATA[Amount > 100 and Customer like 'M%']]>\n</expression>\n"
         + "<column type='ag.carnot.reporting.DataColumn' name='Amount' columntype='java.lang.Long'>\n"
         + "<property name='dataID'>Amount</property>\n</column>\n"
         + "<columnProvider type='ag.carnot.reporting.StructDataDescriptor' name='Order'>\n"
         + "<property name='dataId'>Order</property>\n"
         + "<column type='ag.carnot.reporting.StructDataColumn' name='Customer'"
         + " columntype='java.lang.String'>\n<property name='xpath'>customer/name</property>\n"
         + "</column>\n</columnProvider>\n</view>";

   @Test
   public void specificationsRoundTrip()
   {
      View view = View.readFromXML(SPEC);
      assertEquals(SPEC, view.getXMLSpecification());
      assertEquals("OrdersPerMonth", view.getName());
      // A name with a non-ASCII character (a-umlaut) must come through parsing unchanged.
      assertEquals("Auftr\u00e4ge",
            View.readFromXML(SPEC.replace("OrdersPerMonth", "Auftr\u00e4ge")).getName());
      assertEquals("month", view.getIntervalType());
      assertEquals("Amount > 100 and Customer like 'M%'", view.getExpression());
      // The groupByColumns value 'Amount, Customer' comes back as two entries without the space
      // after the comma.
      assertEquals("[Amount, Customer]", view.getGroupByGroupColumns().toString());
      // Only Order counts here, because the Amount column sits directly under the view and not
      // under a provider.
      assertEquals(1, view.getColumnProvider().size());

      String encoded = view.getXMLSpecificationEncoded();
      // The encoded form contains no '<', so it can be embedded as XML text. Decoding it, either
      // bare or wrapped in a CDATA section, must give SPEC back.
      assertEquals(-1, encoded.indexOf('<'));
      assertEquals(SPEC, View.readFromXMLEncoded(encoded).getXMLSpecification());
      assertEquals(SPEC,
            View.readFromXMLEncoded("<![CDATA[" + encoded + "]]>").getXMLSpecification());
   }

   @Test
   public void viewsBefore49NameStructColumnsWithoutTheirProvider()
   {
      // Marks SPEC as version 4.8.2, stores the struct column as Order_Customer, and removes it
      // from groupByColumns.
      View view = View.readFromXML(SPEC.replace("version='4.9.0'", "version='4.8.2'")
            .replace("'Customer'", "'Order_Customer'").replace("Amount, Customer", "Amount"));
      // The struct column is the last group column. For a pre-4.9 view, getName drops the Order_
      // prefix while getFullName keeps the stored name.
      Column customer = (Column) view.getGroupColumns().get(view.getGroupColumns().size() - 1);
      assertEquals("Customer", customer.getName());
      assertEquals("Order_Customer", customer.getFullName());
   }

   @Test
   public void aForeignColumnUnderTheViewGetsItsOwnProvider()
   {
      // head, column and join are reused when building the expected output, so the assertion shows
      // exactly how the parts are rearranged.
      String head = "<view type='ag.carnot.reporting.ProcessInstanceView' name='Starter'"
            + " version='4.9.0' cumulated='false' addTotalActiveTimeColumn='false'"
            + " useExpressionBuilder='false'>\n<expression>\n<![CDATA[]]>\n</expression>\n";
      String column = "<column type='ag.carnot.reporting.ForeignDataColumn' name='Account'"
            + " columntype='java.lang.String'>\n"
            + "<property name='qualifiedForeignColumnName'>APP.WORKFLOWUSER.ACCOUNT</property>\n";
      String join = "<property name='qualifiedForeignJoinColumnName'>APP.WORKFLOWUSER.OID</property>\n"
            + "<property name='joinColumnName'>StartingUser</property>\n";
      // The input has the foreign column directly under the view. The expected output wraps it in
      // a ForeignDataDescriptor named after the column, moves the join properties onto that
      // provider, adds useOuterJoin false, and keeps qualifiedForeignColumnName inside the column.
      View view = View.readFromXML(head + column + join + "</column>\n</view>");
      assertEquals(head + "<columnProvider type='ag.carnot.reporting.ForeignDataDescriptor'"
            + " name='Account'>\n" + join + "<property name='useOuterJoin'>false</property>\n"
            + column + "</column>\n</columnProvider>\n</view>", view.getXMLSpecification());
   }
}
