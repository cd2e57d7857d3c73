// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.base;

public class Pair<A, B>
{
   private final A first;
   private final B second;

   public Pair(A first, B second)
   {
      this.first = first;
      this.second = second;
   }

   public A getFirst()
   {
      return first;
   }

   public B getSecond()
   {
      return second;
   }

   public boolean equals(Object other)
   {
      if (!(other instanceof Pair))
      {
         return false;
      }
      Pair<?, ?> that = (Pair<?, ?>) other;
      return java.util.Objects.equals(first, that.first)
            && java.util.Objects.equals(second, that.second);
   }

   public int hashCode()
   {
      return java.util.Objects.hash(first, second);
   }

   public String toString()
   {
      return "(" + first + ", " + second + ")";
   }
}
