/*
 * Base report column with a Java type, optional table and column variables, and lists of
 * sub-fields and parameters. When the type is numeric (a Number or Date) and the view is
 * cumulated, the column gets four sub-columns of the same type: Minimum, Maximum, Sum and
 * Deviation. Predefined columns keep the sub-fields chosen at construction. Subclasses marked not
 * predefined may rebuild them with adjustViewCumulation when the type or view changes.
 * getXMLSpecification and initViewParameter are empty hooks that subclasses override.
 */
package ag.carnot.reporting;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Static column
 * 
 */
public class GroupColumn extends Column
{
   private static Logger log = LogUtils.getLogger(GroupColumn.class);

   /**
    * Set only by constructors; adjustViewCumulation refuses to run when this is true.
    */
   private boolean predefined;

   /**
    * True only when requested and the type is numeric at construction; the variable-taking and
    * Properties constructors leave it false.
    */
   private boolean cumulatable;

   private Class type;

   private String tableVariable;

   private String columnVariable;

   /**
    * SubColumn entries; cleared and refilled in place by the cumulation methods and returned
    * without copying by getSubFields.
    */
   private List subFields;

   private List parameters;

   private DbColumnRef dbColumnRef;
   
   public GroupColumn(View report, String name, Class type)
   {
      this(report, name, type, true, null, null);
   }

   public GroupColumn(View report, String name, Class type, String tableVariable, String queryVariable)
   {
      this(report, name, type, true, tableVariable, queryVariable);
   }

   public GroupColumn(View report, String name, Class type, boolean predefined, String tableVariable,
         String queryVariable)
   {
      this(report, name, type, predefined, tableVariable, queryVariable, false);
   }
   
   public GroupColumn(View report, String name, Class type, boolean predefined, String tableVariable,
         String queryVariable, boolean addCumulantSubFields)
   {
      super(report, name);
      // The type must be set before isNumeric runs below, since isNumeric reads it.
      this.type = type;
      this.predefined = predefined;

      this.tableVariable = tableVariable;
      this.columnVariable = queryVariable;

      subFields = new ArrayList();
      // Sub-fields are added here only when requested, the view is cumulated and the type is
      // numeric; cumulatable itself stays false.
      if (addCumulantSubFields && report.isCumulated() && isNumeric())
      {
         addCumulantSubFields();
      }
      parameters = new ArrayList();
   }
   
   public GroupColumn(View report, String name, Class type, boolean predefined)
   {
      this(report, name, type, predefined, false);
   }

   public GroupColumn(View report, String name, Class type, boolean predefined, boolean cumulatable)
   {
      super(report, name);
      this.type = type;
      this.predefined = predefined;

      // A non-numeric type turns the request off, so a String column is never cumulatable.
      this.cumulatable = cumulatable && isNumeric();

      this.tableVariable = null;
      this.columnVariable = null;

      subFields = new ArrayList();
      if (this.cumulatable)
      {
         addCumulantSubFields();
      }
      parameters = new ArrayList();
   }   
   
   public GroupColumn(View report, String name, Class type, Properties properties)
   {
      super(report, name);
      // The properties are not read; such columns are always predefined and get sub-fields
      // whenever the view is cumulated and the type is numeric.
      predefined = true;
      this.type = type;

      if (log.isDebugEnabled())
      {
         log.debug("Creating group field " + getName()); //$NON-NLS-1$
      }

      subFields = new ArrayList();
      if (report.isCumulated() && isNumeric())
      {
         addCumulantSubFields();
      }
      parameters = new ArrayList();
   }

   public boolean isPredefined()
   {
      return predefined;
   }

   public boolean isCumulatable()
   {
      return cumulatable;
   }
   
   protected void setCumulatable(boolean cumulatable)
   {
      this.cumulatable = cumulatable;
   }

   public Class getType()
   {
      return type;
   }
   
   protected void setType(Class type)
   {
      this.type = type;
   }

   /**
    * Appends without clearing, so a second call duplicates the four entries; adjustViewCumulation
    * clears first.
    */
   protected void addCumulantSubFields()
   {
      addSubField(new SubColumn(this, "Minimum", getType())); //$NON-NLS-1$
      addSubField(new SubColumn(this, "Maximum", getType())); //$NON-NLS-1$
      addSubField(new SubColumn(this, "Sum", getType())); //$NON-NLS-1$
      addSubField(new SubColumn(this, "Deviation", getType())); //$NON-NLS-1$
   }

   protected void clearCumulantSubFields()
   {
      subFields.clear();
   }

   protected void adjustViewCumulation()
   {
      // Predefined columns throw here, so only columns constructed with predefined false, such as
      // ForeignDataColumn, can rebuild sub-fields.
      if (isPredefined())
      {
         throw new UnsupportedOperationException("Method should only be invoked for user-defined columns."); //$NON-NLS-1$
      }

      clearCumulantSubFields();
      if (getView().isCumulated() && isNumeric())
      {
         addCumulantSubFields();
      }
   }

   public GroupColumn getGroupColumn()
   {
      return this;
   }

   protected void addSubField(SubColumn subField)
   {
      subFields.add(subField);
   }

   public List getSubFields()
   {
      return subFields;
   }

   public SubColumn getSubField(String name)
   {
      // Returns the first sub-field whose name matches exactly and throws RuntimeException if none
      // does; e.g. 'Sum' exists only on cumulated numeric columns.
      for (Iterator iter = subFields.iterator(); iter.hasNext();)
      {
         SubColumn subField = (SubColumn) iter.next();
         if (subField.getName().equals(name))
         {
            return subField;
         }
      }
      throw new RuntimeException("Unknown subfield '" + name + "' for field '" + getFullName() + "'."); //$NON-NLS-1$ //$NON-NLS-2$
   }

   public String getQueryVariable()
   {
      // Returns null only when both parts are null; otherwise it joins them with a dot, so table t
      // and column c give t.c.
      if (tableVariable == null && columnVariable == null)
      {
         return null;
      }
      
      return tableVariable + "." + columnVariable; //$NON-NLS-1$
   }
   
   protected void addParameter(Parameter parameter)
   {
      parameters.add(parameter);
   }

   public List getParameters()
   {
      return parameters;
   }

   public String getXMLSpecification()
   {
      return ""; //$NON-NLS-1$
   }
   
   public boolean isNumeric()
   {
      if(log.isDebugEnabled())
         log.debug("Group column " + getName() + " is of type " + getType() + "(" + (Number.class.isAssignableFrom(getType())) + ")"); //$NON-NLS-1$      
      // Date types, including Timestamp, count as numeric here, which gives them cumulant
      // sub-fields and numeric parameter defaults.
      return (    Number.class.isAssignableFrom(getType()) 
               || Date.class.isAssignableFrom(getType())     );
               

   }

   public boolean isBoolean()
   {
      if(log.isDebugEnabled())
         log.debug("Group column " + getName() + " is of type " + getType() + "(" + (Boolean.class.isAssignableFrom(getType())) + ")"); //$NON-NLS-1$      
         return Boolean.class.isAssignableFrom(getType());
   }
   
   public DbColumnRef getDbColumnRef()
   {
      return dbColumnRef;
   }

   public void setDbColumnRef(DbColumnRef dbColumnRef)
   {
      this.dbColumnRef = dbColumnRef;
   }

   /**
    * Empty hook; ForeignDataColumn overrides it to create its value filter parameter.
    */
   public void initViewParameter() {
      
   }
   
}
