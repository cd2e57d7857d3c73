// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.config;

public class CurrentVersion
{
   public static String getVersion()
   {
      return "4.9.0";
   }
}
