/*
 * Describes a user-defined report column whose values come from a column of a joined table, and
 * turns user filter input into SQL conditions on that column. The column is named by a dotted
 * qualified name; getForeignColumnName and getQualifiedTableName split it, while the column
 * provider supplies the table name used in filters and in the DbColumnRef. Callers must run
 * initViewParameter before setName or setType, since both update the value filter parameter it
 * creates. They must also set a column provider before calling getDataValueFilter.
 * getXMLSpecification writes the qualified name as a property that the Properties constructor
 * reads back.
 */
package ag.carnot.reporting;

import ag.carnot.base.Assert;
import ag.carnot.db.jdbc.DBMSKey;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Dynamic column that refers to a joined table.
 * 
 */
public class ForeignDataColumn extends GroupColumn implements IOneOfManyColumns
{
   private static Logger log = LogUtils.getLogger(ForeignDataColumn.class);

   /**
    * Dotted name such as schema.table.column; the last segment is the column and the rest is the
    * table path.
    */
   private String qualifiedForeignColumnName;

   /**
    * Joined table this column belongs to; set only through setColumnProvider and null until then.
    */
   private ForeignDataDescriptor foreignDataDescriptor;
   
   /**
    * Created by initViewParameter and named after the column plus ValueFilter; null until that
    * call.
    */
   private Parameter valueFilterParameter;

   public ForeignDataColumn(View view, String name, Class type, String qualifiedForeignColumnName)
   {
      this(view, name, type, qualifiedForeignColumnName, true);
   }

   public ForeignDataColumn(View view, String name, Class type, String qualifiedForeignColumnName, boolean initParameter)
   {
      // Passes predefined false and cumulatable true; the super constructor keeps cumulatable only
      // for Number or Date types.
      super(view, name, type, false, true);

      LogUtils.enterInternal(log, "ForeignDataColumn(,," + type + ", " + qualifiedForeignColumnName + ")"); //$NON-NLS-3$
      
      this.qualifiedForeignColumnName = qualifiedForeignColumnName;
      // Allowed only because this column is not predefined; rebuilds the
      // Minimum/Maximum/Sum/Deviation sub-fields from the view's current cumulation setting.
      adjustViewCumulation();

      LogUtils.exitInternal(log, "ForeignDataColumn()"); //$NON-NLS-1$
   }
   
   @Override
   public void initViewParameter() {
      super.initViewParameter();

      // Number, Date (including Timestamp) and Boolean types get the numeric default; every other
      // type gets the string default.
      if(isNumeric() || isBoolean())
      {
         valueFilterParameter = getView().addParameter(getName() + "ValueFilter", getType(),  //$NON-NLS-1$
            false, Parameter.NUMERIC_DEFAULT_VALUE, null);
      }
      else
      {
         valueFilterParameter = getView().addParameter(getName() + "ValueFilter", getType(),  //$NON-NLS-1$
            false, Parameter.STRING_DEFAULT_VALUE, null);
      }
      
      // Also registered on this column, so getParameters returns it.
      super.addParameter(valueFilterParameter);

   }

   public ForeignDataColumn(View view, String name, Class type, Properties properties)
   {
      // An empty property becomes null, so a column saved with no qualified name restores as null;
      // a missing property throws NullPointerException on length().
      this(view, name, type, (properties.getProperty("qualifiedForeignColumnName") //$NON-NLS-1$
      .length() > 0)
            ? properties.getProperty("qualifiedForeignColumnName") //$NON-NLS-1$
            : null);

   }

   public String getQualifiedForeignColumnName()
   {
      return qualifiedForeignColumnName;
   }

   public void setQualifiedForeignColumnName(String qualifiedForeignColumnName)
   {
      this.qualifiedForeignColumnName = qualifiedForeignColumnName;
   }

   public String getQualifiedTableName() {
      // Drops the last segment: schema.table.col gives schema.table, a.col gives a, and an
      // undotted name gives an empty string.
      String[] parts = getQualifiedForeignColumnName().split("\\."); //$NON-NLS-1$
      StringBuffer tableName = new StringBuffer();
      for (int i = 0; i < parts.length - 1; i++) {
         if (i > 0) {
            tableName.append('.'); //$NON-NLS-1$
         }
         tableName.append(parts[i]);
      }
      return tableName.toString();
   }
   
   public String getForeignColumnName() {
      String[] parts = getQualifiedForeignColumnName().split("\\."); //$NON-NLS-1$
      // Last dotted segment, or the whole name when it has no dot.
      return parts[parts.length - 1];
      
   }

   @Override
   public void setName(String name)
   {
      super.setName(name);
      // Keeps the filter parameter name tied to the column name, e.g. renaming to Amount makes it
      // AmountValueFilter; requires initViewParameter to have run.
      valueFilterParameter.setName(name + "ValueFilter"); //$NON-NLS-1$
      if(log.isDebugEnabled())
      {
         log.debug("Value Filter renamed to " + valueFilterParameter.getName()); //$NON-NLS-1$
      }
   }
   
   @Override
   public void setType(Class type)
   {
      if(log.isDebugEnabled())
         log.debug("=> setType(" + type + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      super.setType(type);
      // Recomputed after the type changes because sub-fields exist only for numeric or date types
      // in a cumulated view.
      adjustViewCumulation();
      // The filter parameter follows the column type, and its default is reset by the same rule as
      // in initViewParameter.
      valueFilterParameter.setType(type);
      
      if(isNumeric() || isBoolean())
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

   protected String getDataValueFilter(Object[] values)
   {
      StringBuffer clause = new StringBuffer();

      // Parameter indexes are one-based, so index 3 reads values[2]; splitting on commas lets one
      // filter hold several alternatives.
      String valueStr = values[getValueFilterParameter().getIndex() - 1].toString();
      String[] valueStrings = valueStr.split(","); //$NON-NLS-1$
      
      // The provider's name, not getQualifiedTableName, prefixes the column in every condition.
      String tableName = getColumnProvider().getName();
      
      if(!isTimestamp()) //filter should be a number or a string
      {
         
         for (int i = 0; i < valueStrings.length; i++)
         {
            valueStr = valueStrings[i].trim();
   
            // Numeric and boolean entries become equality tests: input '1, , 2' skips the blank
            // and yields ' (T.col = 1 or T.col = 2)'.
            if(isNumeric() || isBoolean())
            {
               if (valueStr.length() != 0)
               {
                  if (clause.length() == 0)
                  {
                     clause.append(" ("); //$NON-NLS-1$
                  }
                  else
                  {
                     clause.append(" or "); //$NON-NLS-1$
                  }
                  clause.append(tableName + "." + getForeignColumnName()); //$NON-NLS-1$
                  clause.append(" = "); //$NON-NLS-1$
                  // toValueLiteral leaves parseable numbers bare and quotes the rest, so boolean
                  // input true becomes 'true'.
                  clause.append(toValueLiteral(valueStr));
               }
            }
            else
            {
               // Blank entries and a lone % add no restriction and are skipped; 'ab%, o'k' yields
               // ' (T.col like 'ab%' or T.col like 'o''k')'.
               if (valueStr.length() != 0 && !valueStr.equals("%")) //$NON-NLS-1$
               {
                  if (clause.length() == 0)
                  {
                     clause.append(" ("); //$NON-NLS-1$
                  }
                  else
                  {
                     clause.append(" or "); //$NON-NLS-1$
                  }
                  clause.append(tableName + "." + getForeignColumnName()); //$NON-NLS-1$
                  clause.append(" like '"); //$NON-NLS-1$
                  clause.append(valueStr.replace("'", "''"));
                  clause.append("'"); //$NON-NLS-1$
               }
            }
         }
         
         // The parenthesis is closed only when at least one condition was written; with none, the
         // result is an empty string.
         if (clause.length() > 0)
         {
            clause.append(")"); //$NON-NLS-1$
         }
         
      }
      else //filter should be a timestamp interval
      {
         // Timestamp filters need exactly two comma parts wrapped in brackets, e.g. '[a, b]'; any
         // other shape leaves the clause empty.
         if (valueStr.length() != 0 && !valueStr.equals("%")) //$NON-NLS-1$
         {
            for (int i = 0; i < valueStrings.length; i++)
            {
               valueStrings[i] = valueStrings[i].trim();
            }
            
            //check format
            if (    (valueStrings.length == 2) 
                 && (valueStrings[0].startsWith("["))
                 && (valueStrings[1].endsWith("]"))
                 )
            {
               valueStrings[0] = valueStrings[0].substring(1).trim();
               valueStrings[1] = valueStrings[1].substring(0, valueStrings[1].length()-1).trim();

               // MessageFormat turns each doubled quote in the pattern into a single one, so it
               // renders as timestamp('a'); quotes in the value are doubled beforehand and pass
               // through unchanged as an SQL escape.
               String timestampPattern = " timestamp(''{0}'')";
               DBMSKey dbms = null; //TODO: fill
               if (DBMSKey.ORACLE == dbms) {
                  timestampPattern = " timestamp''{0}''"; //use 'timestamp' prefix for starting interval and no closing constraint to accommodate Oracle dbms
               } 
               // Produces 'T.col between  timestamp('a') and  timestamp('b')', without the
               // surrounding parentheses the other branches add.
               clause.append(tableName + "." + getForeignColumnName()) //$NON-NLS-1$
                  .append(" between ") 
                  .append(MessageFormat.format(timestampPattern, valueStrings[0].replace("'", "''"))) 
                  .append(" and ") 
                  .append(MessageFormat.format(timestampPattern, valueStrings[1].replace("'", "''"))); //use 'timestamp' prefix for ending interval

            }
            else
            {
               if(log.isDebugEnabled())
               {
                  log.debug("Only interval format [yyyy-mm-dd-hh.mi.ss.zzzzzz,yyyy-mm-dd-hh.mi.ss.zzzzzz] is supported."); //$NON-NLS-1$
                  log.debug("No filtering applied for " + tableName + "." + getForeignColumnName());
               }
            }
         }
      }

      return clause.toString();
   }

   private static String toValueLiteral(String value)
   {
      try
      {
         // Used only as a parse check; anything BigDecimal accepts, such as 12 or -3.5e2, is
         // emitted unquoted.
         new BigDecimal(value);
         return value;
      }
      catch (NumberFormatException e)
      {
         // Non-numeric text is quoted with embedded quotes doubled, e.g. o'k becomes 'o''k'.
         return "'" + value.replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$
      }
   }
   
   @Override
   public String getXMLSpecification()
   {
      StringBuffer spec = new StringBuffer();

      spec.append("<column type='"); //$NON-NLS-1$
      spec.append(this.getClass().getName());
      spec.append("' name='"); //$NON-NLS-1$
      spec.append(getName());
      spec.append("' columntype='"); //$NON-NLS-1$
      spec.append(getType().getName());
      spec.append("'>\n"); //$NON-NLS-1$
      // A null qualified name is written as an empty property, which the Properties constructor
      // maps back to null.
      spec.append("<property name='qualifiedForeignColumnName'>" //$NON-NLS-1$
            + ((getQualifiedForeignColumnName() != null) ? getQualifiedForeignColumnName() : "") //$NON-NLS-1$
            + "</property>\n"); //$NON-NLS-1$
      spec.append("</column>\n"); //$NON-NLS-1$

      return spec.toString();
   }

   public ColumnProvider getColumnProvider()
   {
      return foreignDataDescriptor;
   }

   public void setColumnProvider(ColumnProvider columnProvider)
   {
      Assert.isNotNull(columnProvider, "Null value is not allowed for foreignDataDescriptor."); //$NON-NLS-1$

      // The provider's exact class must be in the view's allowed collection, since Class objects
      // match only themselves.
      if (!getView().allowsUserDefinedDataColumns().contains(columnProvider.getClass()))
      {
         throw new RuntimeException("Data fields cannot be defined for this view."); //$NON-NLS-1$  
      }
      // The cast requires a ForeignDataDescriptor even though the parameter is typed as
      // ColumnProvider; another provider type throws ClassCastException.
      this.foreignDataDescriptor = (ForeignDataDescriptor) columnProvider;
      // The column reference pairs the last segment of the qualified name with the provider's name
      // at the time of this call.
      setDbColumnRef(new DbColumnRef(getForeignColumnName(), null, getColumnProvider().getName()));
   }

   public String getFullName() {
      return getName();
   }
   
   public boolean isTimestamp() {
      // Timestamp and its subclasses count as timestamps; a plain java.util.Date does not, though
      // isNumeric accepts both.
      boolean isTimestamp = Timestamp.class.isAssignableFrom(getType());
      if(log.isDebugEnabled())
         log.debug("Foreign data column " + getName() + " is of type " + getType() + "(" + isTimestamp + ")"); //$NON-NLS-1$
      return isTimestamp; 
   }
   
}
