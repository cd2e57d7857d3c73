// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils
{
   public static <T> List<T> newArrayList()
   {
      return new ArrayList<T>();
   }

   public static <K, V> Map<K, V> newHashMap()
   {
      return new HashMap<K, V>();
   }
}
