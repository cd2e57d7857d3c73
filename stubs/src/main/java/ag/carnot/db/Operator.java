// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.db;

/**
 * A comparison operator; getId() and toString() give its SQL text.
 */
public class Operator
{
   public static final Operator IS_EQUAL = new Operator("=", "IS_EQUAL");
   public static final Operator IN = new Operator("IN", "IN");
   public static final Operator LIKE = new Operator("LIKE", "LIKE");
   public static final Operator IS_NOT_NULL = new Operator("IS NOT NULL", "IS_NOT_NULL");

   private final String id;
   private final String name;

   private Operator(String id, String name)
   {
      this.id = id;
      this.name = name;
   }

   public String getId()
   {
      return id;
   }

   public String getName()
   {
      return name;
   }

   public String toString()
   {
      return id;
   }
}
