package ag.carnot.reporting.metamodel.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Labels of the metamodel's nodes, links and attributes.
 */
public class Messages
{
   private static final String BUNDLE_NAME = "ag.carnot.reporting.metamodel.i18n.messages"; //$NON-NLS-1$

   private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

   private Messages()
   {
   }

   /**
    * The text for the key, or the key between exclamation marks if the bundle lacks it.
    */
   public static String getString(String key)
   {
      try
      {
         return RESOURCE_BUNDLE.getString(key);
      }
      catch (MissingResourceException e)
      {
         return '!' + key + '!';
      }
   }
}
