// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.config;

import java.util.Map;

/**
 * Pushes and pops layers of settings on the current thread.
 */
public class ParametersFacade
{
   public static PropertyLayer pushLayer(Map properties)
   {
      return Parameters.pushLayer(properties);
   }

   public static void popLayer()
   {
      Parameters.popLayer();
   }
}
