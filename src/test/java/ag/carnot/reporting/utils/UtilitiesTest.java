/*
 * Tests the reporting utilities, each test working on its own. The logging test sets a directory
 * in the process-wide Parameters and clears it in finally, so that later tests are not affected.
 * The event file test uses a testfiles directory under the working directory. The substitution
 * test wraps a real connection in a proxy to see the statements the code under test opens.
 */
package ag.carnot.reporting.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ag.carnot.config.Parameters;
import ag.carnot.reporting.AuditTrailFixture;
import ag.carnot.reporting.LogWriter;
import ag.carnot.reporting.common.plugin.ReportingPlugin;
import ag.carnot.reporting.test.EventFileGenerator;
import ag.carnot.utils.xml.InvalidEncodingException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest
{
   /**
    * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void encodingCheckerEncryptsAndDecrypts()
   {
      EncodingChecker checker = EncodingChecker.instance();
      String encoded = checker.checkEncoding("report secret");
      assertNotEquals("report secret", encoded);
      assertEquals("report secret", checker.checkDecoding(encoded));
      // Input that the checker cannot decode yields null, not an exception.
      assertNull(checker.checkDecoding("bm90IGVuY3J5cHRlZA=="));
   }

   @Test
   public void logWriterWritesUnderLoggingDirectory() throws Exception
   {
      File dir = new File(folder.getRoot(), "logs");
      Parameters.instance().set("Logging.Directory", dir.getPath());
      try
      {
         LogWriter writer = LogWriter.getInstance("utilities-test.log");
         assertTrue(writer.isActive());
         // An exception with no message is written as "null" in front of the source in brackets,
         // as the last assertion checks.
         writer.log("UtilitiesTest", "INFO", null, new Exception("disk full"));
         writer.log("UtilitiesTest", "WARN", null, new Exception());
         String text = new String(Files.readAllBytes(new File(dir, "utilities-test.log").toPath()));
         assertTrue(text, text.startsWith("INFO "));
         assertTrue(text, text.contains("disk full [UtilitiesTest]"));
         assertTrue(text, text.contains(" null [UtilitiesTest]"));
      }
      finally
      {
         Parameters.instance().set("Logging.Directory", null);
      }
   }

   @Test
   public void eventFileGeneratorWritesTenFiles() throws Exception
   {
      // The directory is emptied first, so the count includes only the files written by this run
      // of main.
      File dir = new File("testfiles");
      dir.mkdirs();
      for (File file : dir.listFiles())
      {
         file.delete();
      }
      EventFileGenerator.main(new String[0]);
      assertEquals(10, dir.listFiles().length);
   }

   @Test
   public void licenceCheckRefuses()
   {
      try
      {
         // Any module name must make the check throw InvalidEncodingException with a non-empty
         // message. Returning normally fails the test.
         ReportingPlugin.checkEncoding("AnyModule");
         fail("the licence check must refuse");
      }
      catch (InvalidEncodingException e)
      {
         assertTrue(e.getMessage().length() > 0);
      }
   }

   @Test
   public void tokenizerAnswersEmptyPastTheEnd()
   {
      // The second argument is a regular expression, so the pipe must be escaped. An index past
      // the last token answers "" instead of throwing. The one-argument constructor splits "x;y"
      // so that token 0 is "x".
      Tokenizer tokenizer = new Tokenizer("abc|def", "\\|");
      assertEquals(2, tokenizer.size());
      assertEquals("def", tokenizer.getToken(1));
      assertEquals("", tokenizer.getToken(2));
      assertEquals("x", new Tokenizer("x;y").getToken(0));
   }

   @Test
   public void dateUtilsParsesTheSupportedFormats()
   {
      Calendar calendar = Calendar.getInstance();
      // clear zeroes the milliseconds, so the expected value is exact.
      calendar.clear();
      calendar.set(2026, Calendar.JANUARY, 5, 14, 30, 15);
      assertEquals(calendar.getTimeInMillis(), DateUtils.getTimeInMillis("2026-01-05 14:30:15"));
      // The am/pm forms carry no seconds, so they come out 15000 ms earlier. An unsupported dotted
      // form yields 0.
      assertEquals(calendar.getTimeInMillis() - 15000, DateUtils.getTimeInMillis("2026-1-5 2:30 pm"));
      assertEquals(calendar.getTimeInMillis() - 15000, DateUtils.getTimeInMillis("2026-1-5 2:30pm"));
      assertEquals("yyyy-MM-dd", DateUtils.getDateFormat("2026-01-05"));
      assertTrue(DateUtils.isDate("2026-01-05"));
      assertEquals(0, DateUtils.getTimeInMillis("5.1.2026"));
   }

   @Test
   public void quotedDatesBecomeMilliseconds()
   {
      long day = DateUtils.getTimeInMillis("2026-01-05");
      // Either kind of quote around the text is removed along with it. The text is replaced by the
      // number DateUtils gives for it.
      assertEquals("x > " + day, ViewUtils.replaceDateWithTimeInMillis("x > '2026-01-05'"));
      assertEquals("x > " + day, ViewUtils.replaceDateWithTimeInMillis("x > \"2026-01-05\""));
   }

   @Test
   public void substitutionClosesItsStatement() throws Exception
   {
      List<Statement> statements = new ArrayList<Statement>();
      try (Connection connection = DriverManager.getConnection(AuditTrailFixture.url()))
      {
         // The proxy passes every call on to the real connection and records each Statement
         // returned, so the test can check afterwards that it was closed.
         Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
               new Class[] {Connection.class}, (proxy, method, args) -> {
                  Object result = method.invoke(connection, args);
                  if (result instanceof Statement)
                  {
                     statements.add((Statement) result);
                  }
                  return result;
               });
         DataValueSubstitutionTable table = new DataValueSubstitutionTable();
         table.addColumn(0, 0, 1, "model");
         // A single null cell goes in, and column 0 must come back filled with a long string.
         Object[][] rows = table.substitute(new Object[1][1], recording, null, null);
         assertTrue(((String) rows[0][0]).length() > 1000);
         // The first statement opened during substitute must be closed by the time it returns.
         assertTrue(statements.get(0).isClosed());
      }
   }
}
