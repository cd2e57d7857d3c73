/*
 * Converts between Properties and text in the key = value line format that Properties.load reads;
 * toProperties parses a string, and toString writes each entry on its own line.
 */
package ag.carnot.reporting;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Properties;

public class PropertyHelper
{
   public static Properties toProperties(final String propertyString)
   {
	  final Properties properties = new Properties();
	  // A null string yields an empty Properties instead of an exception.
	  if(propertyString != null)
	  {
		 try
		 {
			properties.load(new StringReader(propertyString));
		 }
		 catch (IOException e)
		 {
			throw new RuntimeException(e);
		 }
      }
      return properties;
   }

   public static String toString(Properties properties)
   {
      String propertyString = "";
      // Entries come out in the key set's iteration order, and a newline goes only between
      // entries, so an empty map yields an empty string.
      for (Iterator iter = properties.keySet().iterator(); iter.hasNext(); )
      {
         String name = (String)iter.next();
         propertyString += name;
         propertyString += " = ";
         propertyString += properties.get(name);
         if(iter.hasNext())
         {
            propertyString += "\n";
         }
      }            
      return propertyString;
   }
}
