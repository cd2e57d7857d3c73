// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A role or an organization.
 */
public class ParticipantBean extends ElementBean
{
   public ParticipantBean(ModelBean model, String id, String name, String description,
         boolean organization)
   {
      super(model, id, name, description);
      (organization ? model.organizations : model.roles).add(this);
   }

   /**
    * The activities of all process definitions that this participant performs.
    */
   public Iterator getAllActivitiesPerformedBy()
   {
      List result = new ArrayList();
      for (Iterator i = getModel().allActivities().iterator(); i.hasNext();)
      {
         ActivityBean activity = (ActivityBean) i.next();
         if (getId().equals(activity.performerId))
         {
            result.add(activity);
         }
      }
      return result.iterator();
   }
}
