// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.utils.model.ModelElementList;
import ag.carnot.workflow.model.IActivity;
import ag.carnot.workflow.model.IProcessDefinition;

import java.util.Iterator;

public class ProcessDefinitionBean extends ElementBean implements IProcessDefinition
{
   final ElementList activities = new ElementList();
   final ElementList transitions = new ElementList();

   public ProcessDefinitionBean(ModelBean model, String id, String name, String description)
   {
      super(model, id, name, description);
      model.processDefinitions.add(this);
   }

   public IActivity findActivity(String id)
   {
      return (IActivity) activities.find(id);
   }

   public ModelElementList getActivities()
   {
      return activities;
   }

   public Iterator getAllActivities()
   {
      return activities.iterator();
   }
}
