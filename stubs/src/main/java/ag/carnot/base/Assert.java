// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.base;

public class Assert
{
   public static void isNotNull(Object value, String message)
   {
      if (value == null)
      {
         throw new IllegalStateException(message);
      }
   }
}
