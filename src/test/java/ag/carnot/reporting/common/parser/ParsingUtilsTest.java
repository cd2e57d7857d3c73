/*
 * Checks that the condition parser reports each identifier and each ${...} expression with its
 * positions, and that it refuses malformed conditions with a RecognitionException. It also checks
 * that Main prints the identifiers of a condition file.
 */
package ag.carnot.reporting.common.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ag.carnot.base.Pair;

import antlr.RecognitionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ParsingUtilsTest
{
   private static final String CONDITION = "a = 1 and (b like 'x%' or c in (1, 2))\n"
         + "and d between 1 and 3 and not e is not null and upper(f) || 'y' <> a * 2"
         + " and g >= ${DataSetParameter.StartDate.getTime()}";

   @Test
   public void identifiersAndExpressionsCarryTheirPositions() throws Exception
   {
      Map identifiers = ParsingUtils.getIdentifiers(CONDITION);
      assertEquals(Arrays.asList(new Pair(1, 1), new Pair(2, 68)), identifiers.get("a"));
      assertEquals(Arrays.asList(new Pair(1, 12)), identifiers.get("b"));
      assertEquals(Arrays.asList(new Pair(2, 55)), identifiers.get("f"));
      // Seven identifiers, a through g; the function name upper is not counted.
      assertEquals(7, identifiers.size());

      Map expressions = ParsingUtils.getExpressions(CONDITION);
      assertEquals(Arrays.asList(new Pair(2, 83)),
            expressions.get("${DataSetParameter.StartDate.getTime()}"));
      assertEquals(1, expressions.size());
   }

   @Test
   public void malformedConditionsAreRefused() throws Exception
   {
      // Each string has a different fault: a trailing token, an unclosed parenthesis, a missing
      // operand and an empty IN list.
      for (String condition : new String[] {"a = 1 b", "(a = 1", "a =", "a in ()"})
      {
         try
         {
            ParsingUtils.getIdentifiers(condition);
            fail(condition);
         }
         catch (RecognitionException e)
         {
            // expected
         }
      }
   }

   @Test
   public void mainPrintsTheIdentifiersOfAFile() throws Exception
   {
      File file = File.createTempFile("condition", ".sql");
      file.deleteOnExit();
      Files.write(file.toPath(), "x = 1 or y like 'a%'".getBytes());
      // System.out is swapped for a buffer and restored in finally, so later output goes to the
      // console again even if Main throws.
      PrintStream out = System.out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buffer));
      try
      {
         Main.main(new String[] {file.getPath()});
      }
      finally
      {
         System.setOut(out);
      }
      // Main prints the identifiers as one bracketed list.
      assertEquals("[x, y]", buffer.toString().trim());
   }
}
