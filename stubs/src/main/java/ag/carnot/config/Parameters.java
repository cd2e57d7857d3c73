// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Settings: looked up in the layers pushed on this thread (top first), then in the values set
 * here, then in the Java system properties.
 */
public class Parameters
{
   private static final Parameters INSTANCE = new Parameters();

   private static final ThreadLocal<LinkedList<Map<String, Object>>> LAYERS =
         ThreadLocal.withInitial(LinkedList::new);

   private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

   public static Parameters instance()
   {
      return INSTANCE;
   }

   static PropertyLayer pushLayer(Map properties)
   {
      final Map<String, Object> layer = new HashMap<String, Object>(properties);
      LAYERS.get().addFirst(layer);
      return new PropertyLayer()
      {
         public void setProperty(String name, Object value)
         {
            layer.put(name, value);
         }
      };
   }

   static void popLayer()
   {
      LAYERS.get().removeFirst();
   }

   public Object get(String name)
   {
      for (Map<String, Object> layer : LAYERS.get())
      {
         if (layer.containsKey(name))
         {
            return layer.get(name);
         }
      }
      if (values.containsKey(name))
      {
         return values.get(name);
      }
      return this == INSTANCE ? System.getProperty(name) : INSTANCE.get(name);
   }

   public String getString(String name)
   {
      Object value = get(name);
      return value == null ? null : value.toString();
   }

   public String getString(String name, String defaultValue)
   {
      String value = getString(name);
      return value == null ? defaultValue : value;
   }

   public long getLong(String name, long defaultValue)
   {
      Object value = get(name);
      if (value instanceof Number)
      {
         return ((Number) value).longValue();
      }
      return value == null ? defaultValue : Long.parseLong(value.toString().trim());
   }

   /**
    * Sets a value beneath all layers; null removes it.
    */
   public void set(String name, Object value)
   {
      if (value == null)
      {
         values.remove(name);
      }
      else
      {
         values.put(name, value);
      }
   }

   public void setString(String name, String value)
   {
      set(name, value);
   }
}
