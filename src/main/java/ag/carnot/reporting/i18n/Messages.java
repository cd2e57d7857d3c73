package ag.carnot.reporting.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the labels and messages of the reporting runtime in the bundle
 * ag/carnot/reporting/i18n/messages.properties.
 */
public class Messages
{
   private static final String BUNDLE_NAME = "ag.carnot.reporting.i18n.messages"; //$NON-NLS-1$

   private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

   private Messages()
   {
   }

   /**
    * A key missing from the bundle yields the key enclosed in exclamation marks, e.g.
    * "!Column.Amount!".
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
