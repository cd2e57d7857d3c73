/*
 * Keeps a provider's own list of group columns and mirrors each addition or removal into the
 * owning view, but only while the view lists this provider among its column providers. Adding is
 * refused unless the view allows user-defined data columns for this concrete class. A one-of-many
 * column that has no provider yet is bound to this one before it is stored.
 */
package ag.carnot.reporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractColumnProvider implements ColumnProvider
{
   private List groupColumns;

   protected String name;

   View view;

   public AbstractColumnProvider(View view, String name)
   {
      this.groupColumns = new ArrayList();
      this.view = view;
      this.name = name;
   }

   public void addGroupColumn(GroupColumn column)
   {
      // The check uses getClass(), so the concrete subclass itself must be in the view's allowed
      // set; listing a superclass does not admit it.
      if( !view.allowsUserDefinedDataColumns().contains(getClass()))
      {
         throw new RuntimeException("Data fields cannot be defined for this view.");
      }
      if (column instanceof IOneOfManyColumns)
      {
          IOneOfManyColumns oneOfMany = (IOneOfManyColumns) column;
          // An existing provider is kept, so a column already bound to another provider is not
          // rebound here.
          if(oneOfMany.getColumnProvider() == null)
          {
              oneOfMany.setColumnProvider(this);
          }
      }
      
      groupColumns.add(column);
      // Columns added before this provider is attached to the view are held only in the local
      // list.
      if (view.getColumnProvider().contains(this))
      {
          view.addGroupColumn(column);
      }
   }

   public List getGroupColumns()
   {
      // Callers get a read-only list, so changes must go through the add and remove methods, which
      // keep the view in step.
      return Collections.unmodifiableList(groupColumns);
   }

   public String getName()
   {
      return name;
   }

   public abstract String getXMLSpecification();

   public void removeGroupColumn(GroupColumn column)
   {
      groupColumns.remove(column);
      if (view.getColumnProvider().contains(this))
      {
          view.removeGroupColumn(column);
      }
   }

   public void removeGroupColumns(Collection columns)
   {
      for (Iterator iter = columns.iterator(); iter.hasNext();)
      {
         GroupColumn column = (GroupColumn) iter.next();
         removeGroupColumn(column);
      }
   }

   public void removeAllGroupColumns()
   {
      // The loop walks groupColumns directly instead of calling removeGroupColumn, which would
      // change the list during iteration; the list is cleared only afterwards, whether or not the
      // view held the columns.
      for (Iterator iter = groupColumns.iterator(); iter.hasNext();)
      {
         GroupColumn column = (GroupColumn) iter.next();
         if (view.getColumnProvider().contains(this))
         {
             view.removeGroupColumn(column);
         }
      }
      groupColumns.clear();
   }

   public View getView()
   {
       return view;
   }
}
