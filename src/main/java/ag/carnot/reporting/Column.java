/*
 * Abstract base for a named column tied to the View passed at construction. Subclasses supply the
 * type, the predefined flag and the group column. The label, full name and toString all default to
 * the plain name.
 */
package ag.carnot.reporting;

import java.util.Properties;

public abstract class Column
{
   public static final String FIELD_TYPE = "fieldType";
   public static final String PREDEFINED = "predefined";
   private String name;
   private View report;

   public Column(View view, String name)
   {
      this.report = view;
      this.name = name;
   }

   /**
    * Returns a new, empty Properties on every call unless a subclass overrides it.
    */
   protected java.util.Properties getProperties()
   {
      return new Properties();
   }

   public View getView()
   {
      return report;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public abstract boolean isPredefined();

   public String getFullName()
   {
      return name;
   }
   
   public String getLabel() {
 	  return getFullName();
   }

   /**
    * Get the type of this column.
    * 
    * @return - the class type.
    */
   public abstract Class getType();

   public abstract GroupColumn getGroupColumn();

   public String toString()
   {
      return name;
   }
}
