// Stand-in for the process engine's class of this name (the engine is not part of this repository).
// The engine's licence check: this stand-in has no licence store, so it refuses every module.
package ag.carnot.bpm.common;

public class BpmCommonActivator
{
   private static final BpmCommonActivator DEFAULT = new BpmCommonActivator();

   public static BpmCommonActivator getDefault()
   {
      return DEFAULT;
   }

   /**
    * Answers null when the module is licensed, else the reason why not; here always the reason.
    */
   public Exception traceModule(String module)
   {
      return new Exception("No licence for this module.");
   }
}
