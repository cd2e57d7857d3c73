// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.workflow.model.IActivity;
import ag.carnot.workflow.model.ITransition;

/**
 * A transition between two activities of its process definition, given by their IDs.
 */
public class TransitionBean extends ElementBean implements ITransition
{
   final String fromId;
   final String toId;

   public TransitionBean(ProcessDefinitionBean process, String id, String name, String fromId,
         String toId)
   {
      super(process, id, name, null);
      this.fromId = fromId;
      this.toId = toId;
      process.transitions.add(this);
   }

   public IActivity getToActivity()
   {
      return ((ProcessDefinitionBean) getParent()).findActivity(toId);
   }
}
