// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringUtils
{
   public static boolean isEmpty(String text)
   {
      return text == null || text.length() == 0;
   }

   public static boolean isNotEmpty(String text)
   {
      return !isEmpty(text);
   }

   /**
    * Joins the string values of the elements, separated by the given separator.
    */
   public static String join(Iterator parts, String separator)
   {
      StringBuffer buffer = new StringBuffer();
      while (parts.hasNext())
      {
         buffer.append(parts.next());
         if (parts.hasNext())
         {
            buffer.append(separator);
         }
      }
      return buffer.toString();
   }

   /**
    * Replaces every occurrence of the pattern; a null text stays null.
    */
   public static String replace(String text, String pattern, String replacement)
   {
      if (text == null || isEmpty(pattern))
      {
         return text;
      }
      return text.replace(pattern, replacement == null ? "" : replacement);
   }

   /**
    * Splits at every separator; empty parts are kept.
    */
   public static Iterator split(String text, char separator)
   {
      List parts = new ArrayList();
      if (text != null)
      {
         int start = 0;
         for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1)
         {
            parts.add(text.substring(start, end));
         }
         parts.add(text.substring(start));
      }
      return parts.iterator();
   }
}
