// Part of the stand-ins for the process engine's model classes (the engine is not part of this repository).
package ag.carnot.workflow.model.beans;

import ag.carnot.workflow.model.IActivity;
import ag.carnot.workflow.model.IApplication;
import ag.carnot.workflow.model.IProcessDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An activity. Its application and performer are given by their IDs and looked up in the model
 * when asked for, as are its transitions in its process definition.
 */
public class ActivityBean extends ElementBean implements IActivity
{
   private final TypeBean implementationType;
   private final TypeBean splitType;
   private final TypeBean joinType;
   private final TypeBean loopType;
   private final String loopCondition;
   final String applicationId;
   final String performerId;

   /**
    * The types are given by their IDs; null IDs give no type.
    */
   public ActivityBean(ProcessDefinitionBean process, String id, String name, String description,
         String implementation, String split, String join, String loop, String loopCondition,
         String applicationId, String performerId)
   {
      super(process, id, name, description);
      this.implementationType = TypeBean.of(implementation);
      this.splitType = TypeBean.of(split);
      this.joinType = TypeBean.of(join);
      this.loopType = TypeBean.of(loop);
      this.loopCondition = loopCondition;
      this.applicationId = applicationId;
      this.performerId = performerId;
      process.activities.add(this);
   }

   public IdHolder getImplementationType()
   {
      return implementationType;
   }

   public IdHolder getSplitType()
   {
      return splitType;
   }

   public IdHolder getJoinType()
   {
      return joinType;
   }

   public IdHolder getLoopType()
   {
      return loopType;
   }

   public String getLoopCondition()
   {
      return loopCondition;
   }

   public IProcessDefinition getProcessDefinition()
   {
      return (IProcessDefinition) getParent();
   }

   public IApplication getApplication()
   {
      return (IApplication) getModel().applications.find(applicationId);
   }

   /**
    * The role or organization performing this activity, or null.
    */
   public ParticipantBean getPerformer()
   {
      ParticipantBean performer = (ParticipantBean) getModel().roles.find(performerId);
      return performer != null
            ? performer
            : (ParticipantBean) getModel().organizations.find(performerId);
   }

   public Iterator getAllInTransitions()
   {
      return transitions(true).iterator();
   }

   public Iterator getAllOutTransitions()
   {
      return transitions(false).iterator();
   }

   /**
    * The activities with a transition to this one.
    */
   public Iterator getAllPrevious()
   {
      List result = new ArrayList();
      for (Iterator i = transitions(true).iterator(); i.hasNext();)
      {
         result.add(getProcessDefinition().findActivity(((TransitionBean) i.next()).fromId));
      }
      return result.iterator();
   }

   /**
    * The activities with a transition from this one.
    */
   public Iterator getAllNext()
   {
      List result = new ArrayList();
      for (Iterator i = transitions(false).iterator(); i.hasNext();)
      {
         result.add(((TransitionBean) i.next()).getToActivity());
      }
      return result.iterator();
   }

   private List transitions(boolean incoming)
   {
      List result = new ArrayList();
      for (Iterator i = ((ProcessDefinitionBean) getParent()).transitions.iterator(); i.hasNext();)
      {
         TransitionBean transition = (TransitionBean) i.next();
         if (getId().equals(incoming ? transition.toId : transition.fromId))
         {
            result.add(transition);
         }
      }
      return result;
   }
}
