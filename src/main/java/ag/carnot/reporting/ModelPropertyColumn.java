/*
 * A group column bound to a model property by its full name, allowed only in views whose
 * allowsUserDefinedDataColumns list holds this class. initViewParameter creates a value filter
 * parameter named after the column, with a string or numeric default chosen by type. setName and
 * setType update that parameter, so they need initViewParameter to have run first. The column adds
 * nothing to the select, join or filter SQL, and it serializes itself as an XML column element.
 */
package ag.carnot.reporting;

import java.util.List;
import java.util.Properties;

public class ModelPropertyColumn extends GroupColumn
{
   private static Logger log = LogUtils.getLogger(ModelPropertyColumn.class);

   private String propertyFullName;
   private Parameter valueFilterParameter;

   public ModelPropertyColumn(View view, String nodeName, Class type, String propertyFullName)
   {
      super(view, nodeName, type, false, true);

      if (log.isDebugEnabled())
      {
         log.debug("=> ModelPropertyColumn(,," + type + ")");
      }

      // LogEntryView returns an empty list here, so constructing this column on it always throws.
      if (!view.allowsUserDefinedDataColumns().contains(getClass()))
      {
         throw new RuntimeException("Data fields cannot be defined for this view.");
      }

      this.propertyFullName = propertyFullName;

      adjustViewCumulation();

      // the value filter parameter is created in initViewParameter()
   }

   public ModelPropertyColumn(View view, String nodeName, Class type, Properties properties)
   {
      // Reads the same propertyFullName key that getXMLSpecification writes as a property element.
      this(view, nodeName, type, properties.getProperty("propertyFullName"));
   }

   public void initViewParameter()
   {
      super.initViewParameter();
      // Types that are neither numeric nor boolean get the string default; for example, a column
      // named Region gets a parameter named RegionValueFilter.
      if (!isNumeric() && !isBoolean())
      {
         valueFilterParameter = getView().addParameter(getName() + "ValueFilter",
               getType(), false, Parameter.STRING_DEFAULT_VALUE, null);
      }
      else
      {
         valueFilterParameter = getView().addParameter(getName() + "ValueFilter",
               getType(), false, Parameter.NUMERIC_DEFAULT_VALUE, null);
      }
      // The parameter is registered both with the view and with this column.
      addParameter(valueFilterParameter);
   }

   public String getPropertyFullName()
   {
      return propertyFullName;
   }

   public void setPropertyFullName(String propertyFullName)
   {
      this.propertyFullName = propertyFullName;
   }

   public void setName(String name)
   {
      super.setName(name);

      // valueFilterParameter is null until initViewParameter runs, so renaming earlier throws a
      // NullPointerException.
      valueFilterParameter.setName(name + "ValueFilter");
      if (log.isDebugEnabled())
      {
         log.debug("Value Filter renamed to " + valueFilterParameter.getName());
      }
   }

   public void setType(Class type)
   {
      if (log.isDebugEnabled())
      {
         log.debug("=> setType(" + type + ")");
      }
      super.setType(type);

      adjustViewCumulation();

      // As in setName, this needs initViewParameter to have run; the default is switched again
      // here because the new type may change between numeric and string.
      valueFilterParameter.setType(type);
      if (!isNumeric() && !isBoolean())
      {
         valueFilterParameter.setDefaultValue(Parameter.STRING_DEFAULT_VALUE);
      }
      else
      {
         valueFilterParameter.setDefaultValue(Parameter.NUMERIC_DEFAULT_VALUE);
      }
   }

   public Parameter getValueFilterParameter()
   {
      return valueFilterParameter;
   }

   public String getXMLSpecification()
   {
      StringBuffer xmlRep = new StringBuffer();

      xmlRep.append("<column type='");
      xmlRep.append(getClass().getName());
      xmlRep.append("' name='");
      xmlRep.append(getName());
      xmlRep.append("' columntype='");
      xmlRep.append(getType().getName());
      xmlRep.append("'>\n");

      xmlRep.append("<property name='propertyFullName'>");
      // A null property name is written as an empty property.
      xmlRep.append(getPropertyFullName() != null ? getPropertyFullName() : "");
      xmlRep.append("</property>\n");

      xmlRep.append("</column>\n");
      return xmlRep.toString();
   }

   protected String getSelectFragment()
   {
      // These empty fragments make the column contribute nothing to the select list, the joins or
      // the data filters.
      return "";
   }

   protected String getANSIJoin(List dataOIDList, boolean inOuterJoin)
   {
      return "";
   }

   protected String getDataValueFilter(Object[] parameterValues)
   {
      return "";
   }
}
