/*
 * Splits a string once, at construction, into the tokens array. getToken returns the token at an
 * index, or an empty string when the index is past the end.
 */
package ag.carnot.reporting.utils;

public class Tokenizer
{
   String tokens[];
   
   public Tokenizer(String string)
   {
      this(string, ";"); //$NON-NLS-1$
   }

   /**
    * splitToken is used as a regular expression, so characters such as | must be escaped, as main
    * does.
    */
   public Tokenizer(String string, String splitToken)
   {
      tokens = string.split(splitToken);
   }
   
   public int size()
   {
      return tokens.length;
   }
   
   public String getToken(int idx)
   {
      // Example: "abc|def|ghi" gives size 3, so index 3 makes 3 < 4 true and returns an empty
      // string.
      if (size() < (idx + 1))
      {
         return ""; //$NON-NLS-1$
      }
      return tokens[idx];
   }
   
   public static void main(String[] args)
   {
      Tokenizer tokenizer = new Tokenizer("abc|def|ghi", "\\|"); //$NON-NLS-1$ //$NON-NLS-2$
      tokenizer.getToken(0);
      tokenizer.getToken(1);
      tokenizer.getToken(2);
      tokenizer.getToken(3);
   }
}
