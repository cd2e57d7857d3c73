// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.spi.providers.data.java;

/**
 * The Java type of primitive data, told by its (possibly abbreviated) class name.
 */
public class Type
{
   private final String name;

   public Type(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }
}
