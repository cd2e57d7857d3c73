/*
 * Represents a report column whose values come from process data stored in a data_value table, and
 * builds the SQL pieces a view needs for it: a select list, a join from the process instance alias
 * pi to an aliased data_value table, a WHERE fragment from the value filter parameter, and the
 * column to compare against. Numeric and boolean columns always use number_value, and all other
 * types use string_value. setType keeps the value filter parameter's type and default in step with
 * the column type. The static helpers turn a stored type key plus string and number values back
 * into Java objects.
 */
package ag.carnot.reporting;

import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.ViewUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DataColumn extends AbstractDataColumn
{
   private static final long serialVersionUID = 1L;
   /**
    * Returned by getAttributeName, and written as the dataID property in the XML when dataID is
    * null.
    */
   private static final String NO_DATA_ATTRIBUTE = "";

   private static Logger log = LogUtils.getLogger(DataColumn.class);

   private String dataID;

   public DataColumn(View view, String name, Class type, String dataID)
   {
      super(view, name, type, false, true);
      if (log.isDebugEnabled())
      {
         log.debug("=> DataColumn(,," + type + ")");
      }
      // The check uses the runtime class, so a subclass must be listed by the view itself, unless
      // it is an IDataPrefetchColumn, which is always accepted.
      if (!view.allowsUserDefinedDataColumns().contains(getClass())
            && !(this instanceof IDataPrefetchColumn))
      {
         throw new RuntimeException("Data fields cannot be defined for this view.");
      }
      this.dataID = dataID;
      // Runs only after dataID is assigned; setType makes the same call after changing the type.
      adjustViewCumulation();
   }

   public DataColumn(View view, String name, Class type, Properties p)
   {
      // An empty dataID property becomes null, matching the empty property getXMLSpecification
      // writes for a null id; the property has to be present, because its length is read directly.
      this(view, name, type, p.getProperty("dataID").length() > 0
            ? p.getProperty("dataID")
            : null);
   }

   public String getDataId()
   {
      return dataID;
   }

   public void setDataId(String dataID)
   {
      this.dataID = dataID;
   }

   public String getAttributeName()
   {
      return NO_DATA_ATTRIBUTE;
   }

   @Override
   public void setName(String name)
   {
      super.setName(name);

      // The parameter name follows the column name, so renaming the column to amount gives
      // amountValueFilter.
      valueFilterParameter.setName(name + "ValueFilter");
      if (log.isDebugEnabled())
      {
         log.debug("Value Filter renamed to " + valueFilterParameter.getName());
      }
   }

   @Override
   public void setType(Class type)
   {
      if (log.isDebugEnabled())
      {
         log.debug("=> setType(" + type + ")");
      }
      super.setType(type);

      adjustViewCumulation();

      valueFilterParameter.setType(type);
      // Booleans share the numeric default because they are filtered against number_value as 0 or
      // 1.
      if (isNumeric() || isBoolean())
      {
         valueFilterParameter.setDefaultValue(Parameter.NUMERIC_DEFAULT_VALUE);
      }
      else
      {
         valueFilterParameter.setDefaultValue(Parameter.STRING_DEFAULT_VALUE);
      }
   }

   public Parameter getValueFilterParameter()
   {
      return valueFilterParameter;
   }

   @Override
   public String getXMLSpecification()
   {
      StringBuffer xmlBuffer = new StringBuffer();
      xmlBuffer.append("<column type='");
      xmlBuffer.append(getClass().getName());
      xmlBuffer.append("' name='");
      xmlBuffer.append(getName());
      xmlBuffer.append("' columntype='");
      xmlBuffer.append(getType().getName());
      xmlBuffer.append("'>\n");
      // A null id is written as an empty property, which the Properties constructor reads back as
      // null.
      xmlBuffer.append("<property name='dataID'>"
            + (getDataId() != null ? getDataId() : NO_DATA_ATTRIBUTE) + "</property>\n");
      xmlBuffer.append("</column>\n");

      return xmlBuffer.toString();
   }

   public String getSelectFragment()
   {
      String dvAlias = getAlias();
      DBDescriptor dbDesc = DbUtils.getCurrentDbDescriptor();

      // Selects type_key, string_value, number_value and oid under this column's alias; the first
      // three match the arguments of determineValue and determineObjectValue.
      return DbUtils.getColumnList(dbDesc, new IColumnName[] {
            new ColumnName("type_key", dvAlias),
            new ColumnName("string_value", dvAlias),
            new ColumnName("number_value", dvAlias), new ColumnName("oid", dvAlias)});
   }

   /**
    * With alias DV_1 and OIDs 5 and 7, this builds roughly " inner join <data_value table> DV_1 on
    * (pi.scopeProcessInstance = DV_1.processInstance and (DV_1.data = 5 or DV_1.data = 7))". A
    * null list adds no data restriction, and each list element must be a Long.
    */
   public String getANSIJoin(List dataOIDList, boolean isOuterJoin)
   {
      DBDescriptor dbDesc = DbUtils.getCurrentDbDescriptor();
      StringBuffer join = new StringBuffer();
      if (isOuterJoin)
         // LEFT OUTER JOIN
         join.append(" left outer join ");
      else
         // INNER JOIN
         join.append(" inner join ");

      String dvAlias = getAlias();
      join.append(getView().getQualifiedTableName(
            dbDesc.quoteIdentifier("data_value"))).append(' ')
            .append(dvAlias);

      // add an ON clause
      String equalityCond = DbUtils.getColumnList(dbDesc, new IColumnName[] {
            new ColumnName("scopeProcessInstance", "pi"),
            new ColumnName("processInstance", dvAlias)}, " = ");

      join.append(" on (").append(equalityCond);

      // restrict the join to the data the column is based upon
      String concatenator = "";
      if (dataOIDList != null)
      {
         join.append(" and (");
         for (Iterator iter = dataOIDList.iterator(); iter.hasNext();)
         {
            Long dataOID = (Long) iter.next();
            join.append(concatenator);
            // The separator is set after the first term, so only the later terms are prefixed with
            // or.
            concatenator = " or ";
            join.append(dvAlias).append(".data = ").append(dataOID);
         }
         join.append(")");
      }
      join.append(")");

      return join.toString();
   }

   /**
    * Reads the criterion at the parameter's one-based index and splits it on commas into
    * alternatives joined with or. For example, a numeric "true, 3" gives " (DV_1.number_value = 1
    * or DV_1.number_value = 3)", and a text "abc%, %" gives " (DV_1.string_value like 'abc%')". If
    * no alternative applies, the result is an empty string.
    */
   public String getDataValueFilter(Object[] filterCriteria)
   {
      StringBuffer dvFilter = new StringBuffer();
      String valueCriteria = filterCriteria[getValueFilterParameter().getIndex() - 1]
            .toString();

      // bit of a hack for boolean literals; text filters keep them
      if (isNumeric() || isBoolean())
      {
         valueCriteria = valueCriteria.replaceAll("(?i:true)", "1");
         valueCriteria = valueCriteria.replaceAll("(?i:false)", "0");
      }

      // Runs before the comma split, so its output is what gets split.
      valueCriteria = ViewUtils.replaceDateWithTimeInMillis(valueCriteria);

      String[] filterAlternatives = valueCriteria.split(",");
      for (int i = 0; i < filterAlternatives.length; i++)
      {
         String restriction = filterAlternatives[i].trim();
         String dvAlias = getAlias();
         if (isNumeric() || isBoolean())
         {
            if (restriction.length() != 0)
            {
               // The opening parenthesis is added lazily, so skipped blank alternatives leave no
               // empty group.
               if (dvFilter.length() == 0)
               {
                  dvFilter.append(" (");
               }
               else
               {
                  dvFilter.append(" or ");
               }
               IColumnName numberColumn = new ColumnName("number_value", dvAlias);
               dvFilter.append(numberColumn).append(" = ");
               // Parameter substitution isn't possible here, unfortunately
               dvFilter.append(toNumericLiteral(restriction));
            }
         }
         else
         {
            // A lone % would match every value, so it is dropped just like a blank alternative.
            if (restriction.length() != 0 && !restriction.equals("%"))
            {
               if (dvFilter.length() == 0)
               {
                  dvFilter.append(" (");
               }
               else
               {
                  dvFilter.append(" or ");
               }
               IColumnName stringColumn = new ColumnName("string_value", dvAlias);
               dvFilter.append(stringColumn).append(" like '");
               // escape quotes so the value stays inside the SQL literal
               dvFilter.append(restriction.replace("'", "''"));
               dvFilter.append("'");
            }
         }
      }
      // Closes the group only if some alternative opened it.
      if (dvFilter.length() > 0)
      {
         dvFilter.append(")");
      }

      return dvFilter.toString();
   }

   /**
    * BigDecimal is used only to validate the text, which is returned unchanged. For example, "1e3"
    * passes as written, while "abc" throws an IllegalArgumentException, which aborts the whole
    * filter.
    */
   private static String toNumericLiteral(String restriction)
   {
      try
      {
         new java.math.BigDecimal(restriction);
      }
      catch (NumberFormatException e)
      {
         throw new IllegalArgumentException("Invalid numeric filter value: "
               + restriction);
      }
      return restriction;
   }

   /**
    * Uses the same number_value or string_value choice as getDataValueFilter.
    */
   public String getAliasedColumn()
   {
      String dvAlias = getAlias();
      IColumnName dvValueColumn;
      if (isNumeric() || isBoolean())
      {
         dvValueColumn = new ColumnName("number_value", dvAlias);
      }
      else
      {
         dvValueColumn = new ColumnName("string_value", dvAlias);
      }
      return dvValueColumn.getQualifiedName();
   }

   /**
    * Returns a pair of a type label and a value. Key -1 gives two nulls, keys 12 to 14 give a
    * label with a null value, and unknown keys are labelled Number with the long value. Narrowing
    * casts truncate, so Character from 65 is 'A' and Byte from 300 is 44. Float and Double parse
    * stringValue, so it must hold a decimal number. Date comes back as the long millisecond value
    * rather than a Date.
    */
   public static Object[] determineValue(int typeKey, String stringValue, long numberValue)
   {
      Object[] result = new Object[2];

      switch (typeKey)
      {
      case -1:
         result[0] = null;
         result[1] = null;
         break;

      case 0:
         result[0] = "Boolean";
         // Only exactly 1 counts as true; 2 or -1 gives FALSE.
         result[1] = (numberValue == 1) ? Boolean.TRUE : Boolean.FALSE;
         break;

      case 1:
         result[0] = "Character";
         result[1] = new Character((char) numberValue);
         break;

      case 2:
         result[0] = "Byte";
         result[1] = new Byte((byte) numberValue);
         break;

      case 3:
         result[0] = "Short";
         result[1] = new Short((short) numberValue);
         break;

      case 4:
         result[0] = "Integer";
         result[1] = new Integer((int) numberValue);
         break;

      case 5:
         result[0] = "Long";
         result[1] = new Long(numberValue);
         break;

      case 6:
         result[0] = "Float";
         result[1] = new Float(stringValue);
         break;

      case 7:
         result[0] = "Double";
         result[1] = new Double(stringValue);
         break;

      case 8:
         result[0] = "String";
         result[1] = stringValue;
         break;

      case 9:
         result[0] = "Date";
         result[1] = new Long(numberValue);
         break;

      case 10:
         result[0] = "Money";
         result[1] = stringValue;
         break;

      case 11:
         result[0] = "BigString";
         result[1] = stringValue;
         break;

      case 12:
         result[0] = "Serializable";
         result[1] = null;
         break;

      case 13:
         result[0] = "Object";
         result[1] = null;
         break;

      case 14:
         result[0] = "Period";
         result[1] = null;
         break;

      default:
         result[0] = "Number";
         result[1] = new Long(numberValue);
         break;
      }

      return result;
   }

   /**
    * Returns the same object as the second element of determineValue for each key, without the
    * label.
    */
   public static Object determineObjectValue(int typeKey, String stringValue,
         long numberValue)
   {
      switch (typeKey)
      {
      case -1:
         return null;

      case 0:
         return new Boolean((numberValue == 1) ? "true" : "false");

      case 1:
         return new Character((char) numberValue);
      case 2:
         return new Byte((byte) numberValue);
      case 3:
         return new Short((short) numberValue);
      case 4:
         return new Integer((int) numberValue);
      case 5:
         return new Long(numberValue);

      case 6:
         return new Float(stringValue);

      case 7:
         return new Double(stringValue);

      case 8:
         return stringValue;

      case 9:
         return new Long(numberValue);

      case 10:
         // money: falls through to the string value

      case 11:
         return stringValue; // big string
      case 12:
         return null; // serializable
      case 13:
         return null; // object
      case 14:
         return null; // period

      default:
         return new Long(numberValue);
      }
   }
   
   /**
    * Extends the inherited hash with dataID, consistent with equals.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((dataID == null) ? 0 : dataID.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (!super.equals(obj))
         return false;
      // Requires the exact same class, so a DataPrefetchColumn never equals a DataColumn with
      // equal fields.
      if (getClass() != obj.getClass())
         return false;
      final DataColumn other = (DataColumn) obj;
      if (dataID == null)
      {
         if (other.dataID != null)
            return false;
      }
      else if (!dataID.equals(other.dataID))
         return false;
      return true;
   }
}
