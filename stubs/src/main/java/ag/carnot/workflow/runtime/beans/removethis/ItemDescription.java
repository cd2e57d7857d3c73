// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.beans.removethis;

import ag.carnot.workflow.runtime.beans.ModelManagerLoader;

/**
 * Describes a registered item: the loader that makes it and the class name of its watcher.
 */
public class ItemDescription
{
   private final ModelManagerLoader loader;
   private final String watcherClassName;

   public ItemDescription(ModelManagerLoader loader, String watcherClassName)
   {
      this.loader = loader;
      this.watcherClassName = watcherClassName;
   }
}
