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

   private static final Class[] PRIMITIVES = {boolean.class, byte.class, char.class, short.class,
         int.class, long.class, float.class, double.class};

   /**
    * Resolves a class name; a primitive name gives its primitive class, another name without a
    * package is looked up in java.lang; null when there is no such class.
    */
   public static Class getClassFromAbbreviatedName(String name)
   {
      for (Class primitive : PRIMITIVES)
      {
         if (primitive.getName().equals(name))
         {
            return primitive;
         }
      }
      try
      {
         return Class.forName(name.indexOf('.') < 0 ? "java.lang." + name : name);
      }
      catch (ClassNotFoundException e)
      {
         return null;
      }
   }
}
