/*
 * A group column backed by a data value. Setting up its view parameter registers a value filter
 * and points the column's database reference at the numeric or string value column, under the
 * alias that the view's registry assigns. Equality and hashing use only the attribute name and
 * data id, so two instances for the same data and attribute compare equal whatever their names or
 * views.
 */
package ag.carnot.reporting;

public abstract class AbstractDataColumn extends GroupColumn
                                         implements IDataColumn
{
   protected Parameter valueFilterParameter;
   
   public AbstractDataColumn(View report, String name, Class type, boolean predefined, boolean cumulatable)
   {
      super(report, name, type, predefined, cumulatable);
   }

   /* (non-Javadoc)
    * @see ag.carnot.reporting.GroupColumn#initViewParameter()
    */
   public void initViewParameter()
   {
      super.initViewParameter();
      // Strings are the default; numeric and boolean columns switch to the numeric default and the
      // number_value column, so booleans are filtered as numbers.
      String filterDefault = Parameter.STRING_DEFAULT_VALUE;   
      String columnName= "string_value";
      
      if (isNumeric() || isBoolean())
      {
         filterDefault = Parameter.NUMERIC_DEFAULT_VALUE;
         columnName = "number_value";
      }
      // For a column named X the new optional parameter is called "XValueFilter" and is given no
      // database column name.
      valueFilterParameter = getView().addParameter(getName() + "ValueFilter", getType(), false, filterDefault, null);
      // The reference has no table name and uses the registry alias as its qualifier.
      this.setDbColumnRef(new DbColumnRef(columnName, null, getAlias()));
      addParameter(valueFilterParameter);
   }
   
   public String getAlias()
   {
      DataColumnAliasRegistry aliasRegistry = getView().getAliasRegistry();
      // The alias is lower-cased before use, whatever case the registry returns.
      return aliasRegistry.getAlias(this).toLowerCase();
   }
   
   /**
    * Uses the same two fields as equals, with a null field hashing as 0, so equal columns get
    * equal hash codes.
    */
   public int hashCode()
   {
       final int prime = 31;
       int result = 1;
       result = prime * result + ((getAttributeName() == null) ? 0 : getAttributeName().hashCode());
       result = prime * result + ((getDataId() == null) ? 0 : getDataId().hashCode());
       return result;
   }

   public boolean equals(Object obj)
   {
       if (this == obj)
           return true;
       if (obj == null)
           return false;
       // Any two AbstractDataColumn subclasses can be equal, because both sides apply the same
       // field comparison, which keeps equals symmetric.
       if (obj instanceof AbstractDataColumn) {
           AbstractDataColumn other = (AbstractDataColumn) obj;
           if (getAttributeName() == null)
           {
               if (other.getAttributeName() != null)
                   return false;
           }
           else if (!getAttributeName().equals(other.getAttributeName()))
               return false;
           if (getDataId() == null)
           {
               if (other.getDataId() != null)
                   return false;
           }
           else if (!getDataId().equals(other.getDataId()))
               return false;
           return true;
       }
       else
       {
           return false;
       }
   }
}
