// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.reflect;

public class Reflect
{
   /**
    * The class name, fully qualified or without its package.
    */
   public static String getHumanReadableClassName(Class type, boolean fullyQualified)
   {
      return fullyQualified ? type.getName() : type.getSimpleName();
   }

   /**
    * Resolves a class name; a name without a package is looked up in java.lang.
    */
   public static Class getClassFromAbbreviatedName(String name)
   {
      try
      {
         return Class.forName(name.indexOf('.') < 0 ? "java.lang." + name : name);
      }
      catch (ClassNotFoundException e)
      {
         throw new IllegalArgumentException("Unknown class: " + name, e);
      }
   }
}
