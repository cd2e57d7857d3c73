// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.workflow.model.IApplication;
import ag.carnot.workflow.model.IApplicationContext;
import ag.carnot.workflow.model.PluggableType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApplicationBean extends ElementBean implements IApplication
{
   private final TypeBean type;
   private final boolean interactive;
   private final List contexts = new ArrayList();

   /**
    * A null type ID gives an application whose type is told by its contexts only.
    */
   public ApplicationBean(ModelBean model, String id, String name, String description,
         String type, boolean interactive)
   {
      super(model, id, name, description);
      this.type = TypeBean.of(type);
      this.interactive = interactive;
      model.applications.add(this);
   }

   public PluggableType getType()
   {
      return type;
   }

   public boolean isInteractive()
   {
      return interactive;
   }

   /**
    * Adds a context of the given type.
    */
   public void addContext(String type)
   {
      contexts.add(new Context(this, type));
   }

   public Iterator getAllContexts()
   {
      return contexts.iterator();
   }

   public Iterator getAllApplicationContexts()
   {
      return contexts.iterator();
   }

   /**
    * The activities of all process definitions that execute this application.
    */
   public Iterator getAllExecuting()
   {
      List result = new ArrayList();
      for (Iterator i = getModel().allActivities().iterator(); i.hasNext();)
      {
         ActivityBean activity = (ActivityBean) i.next();
         if (getId().equals(activity.applicationId))
         {
            result.add(activity);
         }
      }
      return result.iterator();
   }

   /**
    * A context of an application, such as its interactive front end; its ID is its type.
    */
   public static class Context extends ElementBean implements IApplicationContext
   {
      private final TypeBean type;

      Context(ApplicationBean application, String type)
      {
         super(application, type, null, null);
         this.type = TypeBean.of(type);
      }

      public PluggableType getType()
      {
         return type;
      }

      public ApplicationBean getApplication()
      {
         return (ApplicationBean) getParent();
      }
   }
}
