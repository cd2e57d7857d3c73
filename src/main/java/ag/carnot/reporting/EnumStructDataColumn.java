/*
 * Reads a data value from the structured_data_value table. The value is joined to the process
 * instance scope by xpath and filtered by a comma-separated parameter. Numeric and boolean columns
 * read and filter number_value, and all other columns use string_value, both in the select column
 * and in the filter.
 */
package ag.carnot.reporting;

import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;

public class EnumStructDataColumn extends DataColumn
{

   public EnumStructDataColumn(View view, String name, Class type, String dataID)
   {
      super(view, name, type, dataID);
   }

   public EnumStructDataColumn(View view, String name, Class type, Properties properties)
   {
      super(view, name, type, properties);
   }

   /**
    * The list must be non-null, and each element is cast to Long. For example, the list [5, 7]
    * with alias x gives " left outer join <table> x on (pi.scopeprocessinstance =
    * x.processinstance and (x.xpath = 5 or x.xpath = 7))".
    */
   public String getANSIJoin(List dataOIDList, boolean useOuterJoin)
   {
      StringBuffer buffer = new StringBuffer();
      if (useOuterJoin)
      {
         buffer.append(" left outer join ");
      }
      else
      {
         buffer.append(" inner join ");
      }
      buffer.append(getView().getQualifiedTableName("structured_data_value")).append(' ');
      String alias = getAlias();
      buffer.append(alias);
      buffer.append(" on (");
      // The fragment depends on the enclosing query using alias pi for the process instance table.
      buffer.append("pi.scopeprocessinstance = ");
      buffer.append(alias);
      buffer.append(".processinstance and (");
      for (int n = 0; n < dataOIDList.size(); n++)
      {
         if (n > 0)
         {
            buffer.append(" or ");
         }
         buffer.append(alias);
         buffer.append(".xpath = ");
         buffer.append((Long) dataOIDList.get(n));
      }
      buffer.append("))");

      return buffer.toString();
   }

   public String getAliasedColumn()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getAlias());
      if (isNumeric() || isBoolean())
      {
         buffer.append(".number_value");
      }
      else
      {
         buffer.append(".string_value");
      }
      return buffer.toString();
   }

   public String getDataValueFilter(Object[] parameters)
   {
      StringBuffer buffer = new StringBuffer();

      // allow for multiple values as comma separated list
      String stringifiedParameterValue = parameters[getValueFilterParameter().getIndex() - 1].toString();
      String[] parameterParts = stringifiedParameterValue.split(",");

      for (int n = 0; n < parameterParts.length; n++)
      {
         stringifiedParameterValue = parameterParts[n].trim();

         if (!isNumeric() && !isBoolean())
         {
            // For string columns, empty parts and a lone "%" are skipped. For example, "a%, ,%, b"
            // yields " (x.string_value like 'a%' or x.string_value like 'b')". If every part is
            // skipped, the result is the empty string.
            if ((stringifiedParameterValue.length() != 0) && !stringifiedParameterValue.equals("%"))
            {
               if (buffer.length() == 0)
               {
                  buffer.append(" (");
               }
               else
               {
                  buffer.append(" or ");
               }
               buffer.append(getAlias());
               buffer.append(".string_value like '");
               // Single quotes are doubled so the value stays inside one SQL string literal. For
               // example, O'Neil becomes 'O''Neil'.
               buffer.append(stringifiedParameterValue.replace("'", "''"));
               buffer.append("'");
            }
         }
         else
         {
            // For numeric columns, only empty parts are skipped. For example, "1, 2.50" yields "
            // (x.number_value = 1 or x.number_value = 2.50)".
            if ((stringifiedParameterValue.length() != 0))
            {
               if (buffer.length() == 0)
               {
                  buffer.append(" (");
               }
               else
               {
                  buffer.append(" or ");
               }
               buffer.append(getAlias());
               buffer.append(".number_value = ");
               buffer.append(toNumericLiteral(stringifiedParameterValue));
            }
         }
      }

      if (buffer.length() > 0)
      {
         buffer.append(")");
      }

      return buffer.toString();
   }

   /**
    * For boolean columns, "true" or "false" in any case is returned unchanged. Anything else is
    * parsed as BigDecimal, which throws NumberFormatException for non-numeric text, and is written
    * without exponent, so "1e3" becomes "1000".
    */
   private String toNumericLiteral(String value)
   {
      if (isBoolean() && ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)))
      {
         return value;
      }
      return new BigDecimal(value).toPlainString();
   }

}
