package ag.carnot.reporting;

/**
 * A SubColumn can exist as a sub-feature of a {@link GroupColumn}.<br>
 * Its {@link #getFullName} always returns a composed name of parent full name and
 * the SubColumn's {@link #getName}.
 */
public class SubColumn extends Column
{
   private GroupColumn groupColumn;

   /**
    * Creates a SubColumn with given name and type in the context of a <code>
    * GroupColumn</code> object.
    * 
    * @param grpField
    *           Parent GroupColumn object
    * @param name
    *           Name to be used for the SubColumn
    * @param type
    *           Java class of this column's data
    */
   public SubColumn(GroupColumn grpField, String name, Class type)
   {
      // A SubColumn always belongs to the same view as its parent.
      super(grpField.getView(), name);
      groupColumn = grpField;
   }

   /**
    * Gets the full name of the SubColumn, which is always a composition of parent GroupColumn name
    * and name of this SubColumn, connected by an underscore.<br>
    * i.e. <code>myParent_mySub</code><br>
    * 
    * @return enhanced column name
    */
   public String getFullName()
   {
      // Computed on every call, so it follows later changes to the parent's full name. For
      // example, parent "Order" and name "Total" give "Order_Total".
      return groupColumn.getFullName() + "_" + getName();
   }

   /**
    * A SubColumn is predefined if its parent is predefined.
    * 
    * @return <code>true</code> if the parent column is predefined,<br>
    *         <code>false</code> else
    * @see ag.carnot.reporting.Column#isPredefined()
    */
   public boolean isPredefined()
   {
      return groupColumn.isPredefined();
   }

   /**
    * A SubColumn has the same type as its parent.
    * 
    * @return the java class of this column's data
    * @see ag.carnot.reporting.Column#getType()
    */
   public Class getType()
   {
      // sub fields always refer to the same data as their parents
      return groupColumn.getType();
   }

   /**
    * A SubColumn cannot change its type regardless of its parent.
    * @param type the new type
    * @exception UnsupportedOperationException
    *              when called
    */
   public void setType(Class type)
   {
      // The type always comes from the parent, so it cannot be set here.
      throw new UnsupportedOperationException();
   }
   
   /**
    * Gets the parent GroupColumn 
    * @return parent group columns
    */
   public GroupColumn getGroupColumn()
   {
      return groupColumn;
   }

}
