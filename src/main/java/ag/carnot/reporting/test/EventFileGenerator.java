/*
 * Writes test XML event files: ten files, one per day going back from a fixed start time, each
 * holding ten simulated process runs. main fixes the first time and the starting counter, and
 * populateFile opens one dated file and writes its event list. generateProcessInstanceEvents
 * writes the events of a single run. The static antragID counter is shared by all calls and
 * increments once per run, so ids continue across files instead of restarting.
 */
package ag.carnot.reporting.test;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

public class EventFileGenerator
{
   /**
    * Incremented before each run's events are written; main sets it to 2355, so the first run gets
    * 2356 and the hundredth and last gets 2455.
    */
   private static int antragID;
   
   public EventFileGenerator()
   {
      
   }

   public static void main(String[] args)
   {
      antragID = 2355;
      
      for (int i = 0; i < 10; i++)
      {
         // Subtracts i days at 86,400,000 ms per day. The product is computed in int and reaches
         // 777,600,000 at i = 9, which still fits, before widening to long.
         long time = 1144253610000L - i*1000*60*60*24; // one file per day, going backwards
         populateFile(time);
      }
   }

   private static void populateFile(long time)
   {
      FileOutputStream fos = null;
      try
      {
         Calendar cal = Calendar.getInstance();
         cal.setTime(new Date(time));
         // Names the file after day, month and year in the JVM's default time zone, adding 1
         // because Calendar.MONTH counts from zero. The testfiles directory is relative to the
         // working directory and must exist; otherwise the FileNotFoundException is rethrown
         // unchecked and propagates out of main.
         fos = new FileOutputStream("testfiles/event-file-" + cal.get(Calendar.DAY_OF_MONTH) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.YEAR) + ".xml");
      }
      catch (FileNotFoundException e)
      {
         throw new RuntimeException(e);
      }
      // The PrintWriter buffers text, so the flush below is needed before fos is closed directly;
      // without it the buffered events would be lost.
      PrintWriter writer = new PrintWriter(fos);
      writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      
         writer.println("<eventlist>");
         for (int i = 0; i < 10; i++)
         {
            // Runs start 3,000,000 ms (3000 seconds) apart: run i begins at time + i*3,000,000, so
            // run 2 begins at time + 6,000,000. The last offset, 27,000,000, fits in int.
            generateProcessInstanceEvents(writer, time + i*1000*3000); // begin process 3000 seconds after last one
            // antragID was already incremented inside the call, so this marker names the run just
            // written.
            writer.println("<!-- Process done for antragID " + antragID + "-->");
         }         
         writer.println("</eventlist>");
         
      
      writer.flush();

      try
      {
         // A failure to close is only printed, and the remaining files are still generated.
         fos.close();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }   
   
   /**
    * Writes five events for one run, each carrying processID Kundenneuanlage in its header. The
    * first marks the run itself at time and carries antragID in its body. The other four are
    * activity events at time + 10,000, 20,000, 30,000 and 40,000 ms, for KontoEroeffnen,
    * PADEinmeldung, SchufameldungEinholen and DepotEroeffnen in that order. Each of these names
    * dataID antragID with serializedDataValue set to the current counter, and each has one fixed
    * body value.
    */
   private static void generateProcessInstanceEvents(PrintWriter writer, long time)
   {
      // Incrementing first means every event of this run uses the new value, and the caller's
      // marker comment reads that same value afterwards.
      antragID++;      
      writer.println("<event>");
      writer.println("<header type=\"map\">");
      // process("Kundenneuanlage")
      writer.println("<data>");
      writer.println("<name>processID</name>");
      writer.println("<type>java.lang.String</type>");
      writer.println("<value>Kundenneuanlage</value>");
      writer.println("</data>");
      
      // PI_time()
      writer.println("<data>");
      writer.println("<name>eventTime</name>");
      writer.println("<type>java.lang.Long</type>");      
      // The XML comment shows the same instant as Date.toString in the default time zone, for
      // readers only.
      writer.println("<value>"+time+"</value> <!-- " + new Date(time) + " -->");
      writer.println("</data>");
      writer.println("</header>");
      
      // attr(Antragnr:num,antragID)
      writer.println("<body type=\"map\">");
      writer.println("<data>");
      writer.println("<name>antragID</name>");
      writer.println("<type>java.lang.Long</type>");
      writer.println("<value>"+antragID+"</value>");
      writer.println("</data>");
      writer.println("</body>");      
      writer.println("</event>");
      
      writer.println("<event>");
      writer.println("<header type=\"map\">");
      // process("Kundenneuanlage")
      writer.println("<data>");
      writer.println("<name>processID</name>");
      writer.println("<type>java.lang.String</type>");      
      writer.println("<value>Kundenneuanlage</value>");
      writer.println("</data>");
      
      // AI_time()
      writer.println("<data>");
      writer.println("<name>eventTime</name>");
      writer.println("<type>java.lang.Long</type>");
      // Each activity is offset by a further 10,000 ms from the run start, which keeps the events
      // of one run in time order.
      writer.println("<value>"+(time + 10000)+"</value> <!-- " + new Date(time + 10000) + " -->");
      writer.println("</data>");
      // activityID
      writer.println("<data>");
      writer.println("<name>activityID</name>");
      writer.println("<type>java.lang.String</type>");
      writer.println("<value>KontoEroeffnen</value>");
      writer.println("</data>");
      // attr("antragnr:num", "antragID")
      writer.println("<data>");
      // dataID holds the literal name antragID, while serializedDataValue below carries the
      // number.
      writer.println("<name>dataID</name>");
      writer.println("<type>java.lang.String</type>");      
      writer.println("<value>antragID</value>");
      writer.println("</data>");
      // attr("antragnr:num", "antragID")
      writer.println("<data>");
      writer.println("<name>serializedDataValue</name>");
      writer.println("<type>java.lang.Long</type>");
      writer.println("<value>"+antragID+"</value>");
      writer.println("</data>");
      writer.println("</header>");
      
      // attr("Kontonummer", "0815")
      writer.println("<body type=\"map\">");
      writer.println("<data>");
      writer.println("<name>Kontonummer</name>");
      writer.println("<type>java.lang.Long</type>");
      // Body values are written as literal text, so leading zeros such as in 0815 stay in the file
      // as written.
      writer.println("<value>0815</value>");
      writer.println("</data>");
      writer.println("</body>");      
      writer.println("</event>");   
      
      writer.println("<event>");
      writer.println("<header type=\"map\">");
      // process("Kundenneuanlage")
      writer.println("<data>");
      writer.println("<name>processID</name>");
      writer.println("<type>java.lang.String</type>");
      writer.println("<value>Kundenneuanlage</value>");
      writer.println("</data>");
      
      // AI_time()
      writer.println("<data>");
      writer.println("<name>eventTime</name>");
      writer.println("<type>java.lang.Long</type>");
      writer.println("<value>"+(time + 20000)+"</value> <!-- " + new Date(time + 20000) + " -->");
      writer.println("</data>");
      // activityID
      writer.println("<data>");
      writer.println("<name>activityID</name>");
      writer.println("<type>java.lang.String</type>");
      writer.println("<value>PADEinmeldung</value>");
      writer.println("</data>");
      // attr("antragnr:num", "antragID")
      writer.println("<data>");
      writer.println("<name>dataID</name>");
      writer.println("<type>java.lang.String</type>");      
      writer.println("<value>antragID</value>");
      writer.println("</data>");
      // attr("antragnr:num", "antragID")
      writer.println("<data>");
      writer.println("<name>serializedDataValue</name>");
      writer.println("<type>java.lang.Long</type>");
      writer.println("<value>"+antragID+"</value>");
      writer.println("</data>");
      writer.println("</header>");
      
      // attr("PADID", "4711")
      writer.println("<body type=\"map\">");
      writer.println("<data>");
      writer.println("<name>PADID</name>");
      writer.println("<type>java.lang.Integer</type>");
      writer.println("<value>4711</value>");
      writer.println("</data>");
      writer.println("</body>");
      writer.println("</event>");
      
      writer.println("<event>");
      writer.println("<header type=\"map\">");
      // process("Kundenneuanlage")
      writer.println("<data>");
      writer.println("<name>processID</name>");
      writer.println("<type>java.lang.String</type>");
      writer.println("<value>Kundenneuanlage</value>");
      writer.println("</data>");

      // AI_time()
      writer.println("<data>");
      writer.println("<name>eventTime</name>");
      writer.println("<type>java.lang.Long</type>");
      writer.println("<value>"+(time + 30000)+"</value> <!-- " + new Date(time + 30000) + " -->");
      writer.println("</data>");
      // activityID
      writer.println("<data>");
      writer.println("<name>activityID</name>");
      writer.println("<type>java.lang.String</type>");
      writer.println("<value>SchufameldungEinholen</value>");
      writer.println("</data>");
      // attr("antragnr:num", "antragID")
      writer.println("<data>");
      writer.println("<name>dataID</name>");
      writer.println("<type>java.lang.String</type>");      
      writer.println("<value>antragID</value>");
      writer.println("</data>");
      // attr("antragnr:num", "antragID")
      writer.println("<data>");
      writer.println("<name>serializedDataValue</name>");
      writer.println("<type>java.lang.Long</type>");
      writer.println("<value>"+antragID+"</value>");
      writer.println("</data>");
      writer.println("</header>");
      
      // attr("result", "TRUE")
      writer.println("<body type=\"map\">");
      writer.println("<data>");
      writer.println("<name>result</name>");
      writer.println("<type>java.lang.Boolean</type>");
      writer.println("<value>TRUE</value>");
      writer.println("</data>");
      writer.println("</body>");
      writer.println("</event>");      
                  
      writer.println("<event>");
      writer.println("<header type=\"map\">");      
      writer.println("<data>");
      //  process("Kundenneuanlage")
      writer.println("<name>processID</name>");
      writer.println("<type>java.lang.String</type>");
      writer.println("<value>Kundenneuanlage</value>");
      writer.println("</data>");
      
      // AI_time()
      writer.println("<data>");
      writer.println("<name>eventTime</name>");
      writer.println("<type>java.lang.Long</type>");
      writer.println("<value>"+(time + 40000)+"</value> <!-- " + new Date(time + 40000) + " -->");
      writer.println("</data>");
      // activityID
      writer.println("<data>");
      writer.println("<name>activityID</name>");
      writer.println("<type>java.lang.String</type>");
      writer.println("<value>DepotEroeffnen</value>");
      writer.println("</data>");
      // attr("antragnr:num", "antragID")
      writer.println("<data>");
      writer.println("<name>dataID</name>");
      writer.println("<type>java.lang.String</type>");      
      writer.println("<value>antragID</value>");
      writer.println("</data>");
      // attr("antragnr:num", "antragID")
      writer.println("<data>");
      writer.println("<name>serializedDataValue</name>");
      writer.println("<type>java.lang.Long</type>");
      writer.println("<value>"+antragID+"</value>");
      writer.println("</data>");
      writer.println("</header>");
      
      // attr("DepotEroeffnen", "0001")
      writer.println("<body type=\"map\">");
      writer.println("<data>");
      writer.println("<name>DepotEroeffnen</name>");
      writer.println("<type>java.lang.Integer</type>");
      writer.println("<value>0001</value>");
      writer.println("</data>");
      writer.println("</body>");      
      writer.println("</event>");  
      // Flushing here pushes each run's events to the stream as they are written; populateFile
      // still flushes once more before closing.
      writer.flush();
   }
}
