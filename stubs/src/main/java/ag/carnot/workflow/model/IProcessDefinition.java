// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model;

import ag.carnot.utils.model.ModelElementList;

import java.util.Iterator;

public interface IProcessDefinition
{
   String getId();

   Object getAttribute(String name);

   IActivity findActivity(String id);

   Iterator getAllActivities();

   ModelElementList getActivities();
}
