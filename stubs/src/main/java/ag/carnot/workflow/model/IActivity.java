// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.model;

import java.util.Iterator;

public interface IActivity
{
   /**
    * The kind of an activity's implementation, split, join or loop, told by its ID.
    */
   interface IdHolder
   {
      String getId();
   }

   String getId();

   Object getAttribute(String name);

   IApplication getApplication();

   Iterator getAllInTransitions();

   Iterator getAllOutTransitions();

   IdHolder getImplementationType();

   IdHolder getSplitType();

   IdHolder getJoinType();

   IdHolder getLoopType();

   String getLoopCondition();
}
