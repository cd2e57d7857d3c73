// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.error;

public class PublicException extends RuntimeException
{
   public PublicException(String message)
   {
      super(message);
   }
}
