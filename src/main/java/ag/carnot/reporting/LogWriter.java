/*
 * Writes timestamped log lines to files in a logging directory, keeping one cached writer per file
 * name. The directory comes from the Logging.Directory parameter and defaults to the user's home
 * folder plus "/log". If the file cannot be opened, the writer is still cached with no stream;
 * isActive then reports false and log writes nothing.
 */
package ag.carnot.reporting;

import ag.carnot.config.Parameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Direct write logger for all reporting purposes.
 * <br>
 * This class writes all log messages to a log file.
 */
public class LogWriter
{
   /**
    * Cache keyed by file name; it is accessed only inside the synchronized getInstance.
    */
   private static final Map loggerMap = new HashMap();
   
   private final PrintStream out;
   
   /**
    * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized log method.
    */
   private DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss.SSS");

   protected LogWriter(PrintStream out)
   {
      this.out = out;
   }
   
   /**
    * Retrieves a logger that outputs to the specified file. 
    * 
    * @param fileName name of the log file inside the logging directory
    * @return logger for the file; inactive if the file could not be created
    */
   public static synchronized LogWriter getInstance(String fileName)
   {
      LogWriter logger = (LogWriter) loggerMap.get(fileName);
      // Only the first request for a name tries to open the file; later requests get the same
      // instance, including an inactive one, so a failed file is never retried.
      if(logger == null)
      {
         PrintStream out = null;
         String filePath = null;
         try
         {
            String loggingDirectory = 
               Parameters.instance().getString(
                     "Logging.Directory", 
                     System.getProperty("user.home") + "/log");
            
            File path = new File(loggingDirectory);
            
            // Creation fails only when the directory is missing and mkdirs cannot create it; in
            // that case the warning names the directory.
            if(!path.exists() && !path.mkdirs())
            {
               printWarning(loggingDirectory, null);
            }
            else
            {
               filePath = loggingDirectory + "/" + fileName;
   
               // FileOutputStream without an append flag truncates any existing file of that name.
               out = new PrintStream(new BufferedOutputStream(
                     new FileOutputStream(filePath)));
   
               System.out.println("Created logfile: " + filePath);
            }
         }
         catch (FileNotFoundException e)
         {
            // A SecurityException thrown before filePath is set is reported with "null" as the
            // path.
            printWarning(filePath, e);
         }
         catch (SecurityException e)
         {
            printWarning(filePath, e);
         }
         logger = new LogWriter(out);
         loggerMap.put(fileName, logger);
      }
      
      return logger;
   }
   
   private static void printWarning(String filePath, Throwable e)
   {
      StringBuffer warningText = new StringBuffer(100);
      warningText.append("Failed creating logfile: ").append(filePath);
      if(e != null) warningText.append(" ").append(e);
      
      System.out.println(warningText.toString());
      
      if(e != null) e.printStackTrace();
   }
   
   public boolean isActive()
   {
      return out != null;
   }
   
   public synchronized void log(Object who, String levelText, Object message, Throwable e)
   {
      if (out != null)
      {
         // A null message is replaced by the exception's message, or by the text "null" when there
         // is no exception either.
         if(message == null)
         {
            if (e != null)
            {
               message = e.getMessage();
            }
            else
            {
               message = "null";
            }
         }
         // Each entry is one line: level, a space, the formatted time, a space, the message and
         // then the caller in brackets, followed by any stack trace.
         out.print(levelText);
         out.print(" ");
         out.print(dateFormat.format(new Date()));
         out.print(" ");
         out.print(message);

         out.print(" [");
         out.print(who);
         out.print("]");

         out.println();

         if (e != null)
         {
            e.printStackTrace(out);
         }
         
         // Flushing after each entry keeps the buffered stream from holding back written lines.
         out.flush();
      }
   }
}
