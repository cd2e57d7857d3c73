// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.beans.removethis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of item descriptions by item name.
 */
public class ItemLocatorUtils
{
   private static final Map<String, ItemDescription> descriptions =
         new ConcurrentHashMap<String, ItemDescription>();

   public static void registerDescription(String name, ItemDescription description)
   {
      descriptions.put(name, description);
   }
}
