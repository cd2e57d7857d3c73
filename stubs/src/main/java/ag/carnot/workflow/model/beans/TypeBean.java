// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.workflow.model.IActivity;
import ag.carnot.workflow.model.PluggableType;

/**
 * A kind of data, application, application context or activity, told by its ID.
 */
public class TypeBean implements PluggableType, IActivity.IdHolder
{
   private final String id;

   public TypeBean(String id)
   {
      this.id = id;
   }

   /**
    * A type for the ID, or null for no ID.
    */
   public static TypeBean of(String id)
   {
      return id == null ? null : new TypeBean(id);
   }

   public String getId()
   {
      return id;
   }

   public String toString()
   {
      return id;
   }
}
