// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.config;

/**
 * A version of the form major.minor.micro.
 */
public class Version
{
   private final int[] parts = new int[3];

   public Version(String version)
   {
      String[] tokens = version.trim().split("\\.");
      for (int i = 0; i < parts.length && i < tokens.length; i++)
      {
         String digits = tokens[i].replaceAll("\\D.*", "");
         parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
      }
   }

   public Version(int major, int minor, int micro)
   {
      parts[0] = major;
      parts[1] = minor;
      parts[2] = micro;
   }

   /**
    * Answers 1 when this version is newer, 0 when equal, -1 when older.
    */
   public int compareTo(Version other)
   {
      for (int i = 0; i < parts.length; i++)
      {
         if (parts[i] != other.parts[i])
         {
            return parts[i] > other.parts[i] ? 1 : -1;
         }
      }
      return 0;
   }

   public String toString()
   {
      return parts[0] + "." + parts[1] + "." + parts[2];
   }
}
