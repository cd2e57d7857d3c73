// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.utils.xml;

public class InvalidEncodingException extends Exception
{
   public InvalidEncodingException(String message)
   {
      super(message);
   }
}
