package ag.carnot.reporting;

import ag.carnot.reporting.utils.ViewUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;

/**
 * \class StructDataColumn
 * Represents a calculated value that is defined by means of an SML element and its purpose is to provide data from some generic application. 
 * 
 */
public class StructDataColumn extends AbstractDataColumn implements
      IOneOfManyColumns
{
   private static final long serialVersionUID = 1L;
   private static Logger log = LogUtils.getLogger(StructDataColumn.class);

   private StructDataDescriptor descriptor = null;
   private String xpath;

   /**
    * The constructor for the StructDataColumn
    * @param view the current view
    * @param name the name of the data 
    * @param xpath the xpath to the data
    */
   public StructDataColumn(View view, String name, Class type, String xpath)
   {
      super(view, name, type, false, true);
      this.xpath = xpath;
   }

   public StructDataColumn(View view, String name, Class type, Properties properties)
   {
      // The "xpath" property must be present; an empty value is stored as null.
      this(view,
            name,
            type,
            properties.getProperty("xpath").length() > 0 ? properties.getProperty("xpath") : null); //$NON-NLS-1$ //$NON-NLS-2$
   }

   /*
    * (non-Javadoc)
    * 
    * @see ag.carnot.reporting.AbstractDataColumn#initViewParameter()
    */
   public void initViewParameter()
   {
      String defaultValue = Parameter.STRING_DEFAULT_VALUE;
      String valueName = "string_value"; //$NON-NLS-1$

      // Booleans share number_value with numeric columns because their filter values are
      // translated to 1 and 0.
      if (isNumeric() || isBoolean())
      {
         defaultValue = Parameter.NUMERIC_DEFAULT_VALUE;
         valueName = "number_value"; //$NON-NLS-1$

      }
      // The parameter is named full name + "ValueFilter", e.g. "Order_amountValueFilter"; setName
      // keeps this name in step.
      valueFilterParameter = getView().addParameter(
            getFullName() + "ValueFilter", getType(), false, //$NON-NLS-1$         
            defaultValue, null);
      setDbColumnRef(new DbColumnRef(valueName, null, getAlias()));

      addParameter(valueFilterParameter);
   }

   public String getXpath()
   {
      return xpath;
   }

   public Parameter getValueFilterParameter()
   {
      return this.valueFilterParameter;
   }

   /**
    * Turns the comma-separated filter value into an OR clause. For example, "true, false" on a
    * boolean column gives " (a.number_value = 1 or a.number_value = 0)". Empty entries, and "%"
    * for text columns, are skipped; if no entry is usable the result is "".
    */
   public String getDataValueFilter(Object[] runtimeParameters)
   {
      StringBuffer sb = new StringBuffer();

      // Parameter indices are 1-based, hence the - 1.
      final String paramString = runtimeParameters[getValueFilterParameter()
            .getIndex() - 1].toString();
      // For numeric and boolean columns, true and false are mapped to 1 and 0 in any letter case,
      // before the value is split; text filters keep them.
      String withNumericFilterValues = paramString;
      if (isNumeric() || isBoolean())
      {
         withNumericFilterValues = paramString.replaceAll("(?i:true)", "1"); //$NON-NLS-1$ //$NON-NLS-2$
         withNumericFilterValues = withNumericFilterValues.replaceAll("(?i:false)", "0"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      withNumericFilterValues = ViewUtils.replaceDateWithTimeInMillis(withNumericFilterValues);

      String[] filterValues = withNumericFilterValues.split(","); //$NON-NLS-1$
      String filterVal;
      for (int i = 0; i < filterValues.length; i++)
      {
         filterVal = filterValues[i].trim();
         if (isNumeric() || isBoolean())
         {
            // Numeric or boolean, whose true/false values have already been translated to
            // numeric
            if (filterVal.length() != 0)
            {
               if (sb.length() == 0)
               {
                  sb.append(" ("); //$NON-NLS-1$
               }
               else
               {
                  sb.append(" or "); //$NON-NLS-1$
               }
               sb.append(getAlias());
               sb.append(".number_value = "); //$NON-NLS-1$
               // A non-numeric entry throws NumberFormatException. toPlainString keeps exponents
               // out of the SQL, e.g. 1E+3 becomes 1000.
               sb.append(new BigDecimal(filterVal).toPlainString());
            }
         }
         else
         {
            if (filterVal.length() != 0 && !filterVal.equals("%")) //$NON-NLS-1$
            {
               if (sb.length() == 0)
               {
                  sb.append(" ("); //$NON-NLS-1$
               }
               else
               {
                  sb.append(" or "); //$NON-NLS-1$
               }
               sb.append(getAlias());
               // Text values are used as LIKE patterns, so % and _ inside them act as wildcards.
               sb.append(".string_value like '"); //$NON-NLS-1$
               // quotes are doubled so the value stays inside the SQL literal
               sb.append(filterVal.replace("'", "''")); //$NON-NLS-1$ //$NON-NLS-2$
               sb.append("'"); //$NON-NLS-1$
            }

         }
      }
      if (sb.length() > 0)
      {
         sb.append(")"); //$NON-NLS-1$
      }

      return sb.toString();

   }

   /**
    * Selects all four value columns in a fixed order, e.g. "a.type_key, a.string_value,
    * a.number_value, a.oid".
    */
   public String getSelectFragment()
   {
      StringBuffer sb = new StringBuffer();

      String alias = getAlias();
      sb.append(alias);
      sb.append(".type_key"); //$NON-NLS-1$
      // here we need to select the number value too as this might be a Long and
      // which implies a CompositeColumn mapping to a single DbColumn. @see Subclasses of
      // CompositeColumn.class
      sb.append(", "); //$NON-NLS-1$
      sb.append(alias);
      sb.append(".string_value"); //$NON-NLS-1$
      sb.append(", "); //$NON-NLS-1$
      sb.append(alias);
      sb.append(".number_value"); //$NON-NLS-1$

      sb.append(", "); //$NON-NLS-1$
      sb.append(alias);
      sb.append(".oid");

      return sb.toString();
   }

   /**
    * Generates an ansi join column clause for all StructDataColumns that are selected in
    * a view. e.g. "left outer join structured_data_value a2dd2 on (pi.scopeprocessinstance = a2dd2.processinstance and (a2dd2.xpath = 12345))" 
    * Note: As the underlying STRUCT_DATA_VALUE table contains two jdbc columns (number_value and string_value)
    * we make sure that we do not mix different column types in numeric and/or alphanumeric DataColumnCompositions.
    * 
    * @param structDataColumnInfo a List of Long oids from the according struct data column descriptor(s).
    * @param outerJoin whether a left outer join or an inner join is generated
    * @return the join clause
    */
   public String getANSIJoin(List structDataColumnInfo, boolean outerJoin)
   {
      StringBuffer sb = new StringBuffer();

      if (outerJoin)
      {
         sb.append(" left outer join "); //$NON-NLS-1$
      }
      else
      {
         sb.append(" inner join "); //$NON-NLS-1$
      }
      // here all types of structured data are in the same table.
      sb.append(getView()
            .getQualifiedTableName("structured_data_value")).append(' '); //$NON-NLS-1$

      String alias = getAlias();
      sb.append(alias);

      // Join
      sb.append(" on (pi.scopeprocessinstance = "); //$NON-NLS-1$
      sb.append(alias);
      sb.append(".processinstance"); //$NON-NLS-1$
      sb.append(" and ("); //$NON-NLS-1$

      // Each entry must be a Long. Several xpath oids are ORed so that one alias covers them all.
      for (int i = 0; i < structDataColumnInfo.size(); ++i)
      {
         if (i > 0)
         {
            sb.append(" or "); //$NON-NLS-1$
         }

         sb.append(alias);
         sb.append(".xpath = "); //$NON-NLS-1$
         sb.append((Long) structDataColumnInfo.get(i));
      }

      sb.append("))"); //$NON-NLS-1$

      return sb.toString();
   }

   public String getAliasedColumn()
   {
      StringBuffer sb = new StringBuffer();

      sb.append(getAlias());
      // Uses the same numeric/boolean split as initViewParameter and getDataValueFilter.
      if (isNumeric() || isBoolean())
      {
         sb.append(".number_value"); //$NON-NLS-1$
      }
      else
      {
         sb.append(".string_value"); //$NON-NLS-1$
      }
      return sb.toString();
   }

   public void setName(String name)
   {
      // valueFilterParameter must already exist, so initViewParameter has to run before any
      // rename.
      super.setName(name);
      valueFilterParameter.setName(getFullName() + "ValueFilter"); //$NON-NLS-1$      
      if (log.isDebugEnabled())
      {
         log.debug("Value Filter renamed to " + valueFilterParameter.getName());//$NON-NLS-1$
      }
   }

   public String getXMLSpecification()
   {
      StringBuffer xmlBuffer = new StringBuffer();
      xmlBuffer.append("<column"); //$NON-NLS-1$
      xmlBuffer.append(" type='"); //$NON-NLS-1$
      xmlBuffer.append(this.getClass().getName());
      xmlBuffer.append("' name='"); //$NON-NLS-1$
      xmlBuffer.append(getName());
      xmlBuffer.append("' columntype='"); //$NON-NLS-1$
      xmlBuffer.append(getType().getName());
      xmlBuffer.append("'"); //$NON-NLS-1$
      xmlBuffer.append(">\n"); //$NON-NLS-1$
      xmlBuffer.append("<property name='xpath'>" + getXpath()); //$NON-NLS-1$
      xmlBuffer.append("</property>\n"); //$NON-NLS-1$
      xmlBuffer.append("</column>\n"); //$NON-NLS-1$
      return xmlBuffer.toString();
   }

   /*
    * (non-Javadoc)
    * 
    * @see ag.carnot.reporting.IOneOfManyColumns#getColumnProvider()
    */
   public ColumnProvider getColumnProvider()
   {
      return descriptor;
   }

   /*
    * (non-Javadoc)
    * 
    * @see ag.carnot.reporting.IOneOfManyColumns#setColumnProvider(ag.carnot.reporting.ColumnProvider)
    */
   public void setColumnProvider(ColumnProvider columnProvider)
   {
      // Only StructDataDescriptor providers are accepted; any other type throws
      // ClassCastException.
      descriptor = (StructDataDescriptor) columnProvider;
   }

   /*
    * (non-Javadoc)
    * 
    * @see ag.carnot.reporting.IOneOfManyColumns#getDataId()
    */
   public String getDataId()
   {
      // Requires a column provider to be set; without one this throws NullPointerException.
      return descriptor.getDataId();
   }

   /*
    * (non-Javadoc)
    * 
    * @see ag.carnot.reporting.IOneOfManyColumns#getAttributeName()
    */
   public String getAttributeName()
   {
      return getXpath();
   }

   /*
    * (non-Javadoc)
    * 
    * @see ag.carnot.reporting.AbstractDataColumn#getFullName()
    */
   public String getFullName()
   {
      // Prefixed with the descriptor name when one is set, e.g. "Order_amount"; otherwise it is
      // just the column name.
      return descriptor == null ? getName() : descriptor.getName() + "_" + getName(); //$NON-NLS-1$
   }

}
