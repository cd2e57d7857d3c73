/*
 * Reads an SQL where condition from the file named by the first argument, or from standard input
 * when no argument is given, parses it with where_condition() and prints the set of identifier
 * texts found in the resulting tree. Any exception from opening, lexing or parsing is caught and
 * printed to standard error instead of the set.
 */
package ag.carnot.reporting.common.parser;

import antlr.ASTVisitor;
import antlr.collections.AST;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class Main
{

   /**
    * Walks the tree depth first, looping over siblings and recursing into each first child, so
    * every node reachable from the root is visited once.
    */
   private static class ExtractIdentifierVisitor implements ASTVisitor
   {
      private Set identifiers = new HashSet();

      public void visit(AST ast)
      {
         // scans for the first sibling without children; the result is not used
         {
            AST current = ast;
            for ( ; null != current; current = current.getNextSibling())
            {
               if (null == current.getFirstChild())
               {
                  break;
               }
            }
         }
         
         // visit siblings to handle sequences
         for ( ; null != ast; ast = ast.getNextSibling())
         {
            if (SqlTokenTypes.IDENTIFIER == ast.getType())
            {
               // A HashSet keys on the text, so an identifier that occurs several times is printed
               // once.
               identifiers.add(ast.getText());
            }

            if (null != ast.getFirstChild())
            {
               visit(ast.getFirstChild());
            }
         }
      }

      public Set getIdentifiers()
      {
         return Collections.unmodifiableSet(identifiers);
      }
   }

   public static void main(String[] args)
   {
      try
      {
         InputStream inputStream = System.in;
         if (0 < args.length)
         {
            inputStream = new FileInputStream(args[0]);
         }

         SqlLexer lexer = new SqlLexer(
               new InputStreamReader(inputStream));
         SqlParser parser = new SqlParser(lexer);
         parser.where_condition();
         inputStream.close();
         
         ExtractIdentifierVisitor visitor = new ExtractIdentifierVisitor();
         visitor.visit(parser.getAST());
         
         System.out.println(visitor.getIdentifiers());
      }
      catch (Exception e)
      {
         System.err.println("exception: " + e);
      }
   }
}
