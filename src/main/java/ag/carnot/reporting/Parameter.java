/*
 * Serializable description of one report parameter: its position, name, type, nullability, default
 * value as a string, and the ID of the column it filters. The public static strings supply shared
 * defaults, such as the "%" that OrganizationalWorklistView passes for its string parameters.
 */
package ag.carnot.reporting;

import java.io.Serializable;

public class Parameter implements Serializable
{
   public static String MODEL_STRING_DEFAULT_VALUE = ".*";  
   public static String STRING_DEFAULT_VALUE = "%";
   public static String NUMERIC_DEFAULT_VALUE = "";

   /**
    * Set only by the constructor; unlike name, type and default value, the index, nullability and
    * column ID have no setters.
    */
   private int index;
   private String name;
   private Class type;
   private boolean nullable;
   private String defaultValue;
   private String columnID;

   /**
    * @param nullable if true then the parameter accepts the null value
    * @param defaultValue the default parameter value as string
    */
   protected Parameter(int index, String name, Class type, boolean nullable,
         String defaultValue, String columnID)
   {
      this.index = index;
      this.defaultValue = defaultValue;
      this.name = name;
      this.nullable = nullable;
      this.type = type;
      this.columnID = columnID;
   }
   
   public int getIndex()
   {
      return this.index;
   }

   public String getDefaultValue()
   {
      return this.defaultValue;
   }

   public void setDefaultValue(String defaultValue)
   {
      this.defaultValue = defaultValue;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public boolean isNullable()
   {
      return nullable;
   }

   public Class getType()
   {
      return type;
   }

   public void setType(Class type)
   {
      this.type = type;
   }

   public String getColumnID()
   {
      return columnID;
   }
}
