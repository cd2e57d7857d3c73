/*
 * Parses a where condition into an ANTLR tree whose nodes keep their source line and column, then
 * walks it to collect every token of one type. The result maps token text to a list of line/column
 * pairs. getIdentifiers and getExpressions differ only in the token type they ask for, and
 * getTokens returns early on empty input before any parsing.
 */
package ag.carnot.reporting.common.parser;

import ag.carnot.base.Pair;
import ag.carnot.base.StringUtils;

import antlr.ASTVisitor;
import antlr.CommonAST;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.AST;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParsingUtils
{
   /**
    * Collects the positions of all tokens of a given type, keyed by token text.
    */
   private static class ExtractTokenVisitor implements ASTVisitor
   {
      /**
       * Key is the token text; value is a List of Pair(Integer line, Integer column), one per
       * occurrence in visit order, so an identifier used twice yields a two-element list.
       */
      private Map tokens = new HashMap();
      private final int tokenType;

      private ExtractTokenVisitor(int tokenType)
      {
         this.tokenType = tokenType;
      }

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
            if (tokenType == ast.getType())
            {
               String token = ast.getText();
               List positions = (List)tokens.get(token);
               if (null == positions)
               {
                  positions = new ArrayList();
                  tokens.put(token, positions);
               }
               
               positions.add(new Pair(
                     new Integer(ast.getLine()), 
                     new Integer(ast.getColumn())));
            }

            AST firstChild = ast.getFirstChild();
            if (null != firstChild)
            {
               visit(firstChild);
            }
         }
      }

      /**
       * The returned map is unmodifiable, but the position lists inside it are not.
       */
      public Map getTokens()
      {
         return Collections.unmodifiableMap(tokens);
      }
   }
   
   /** 
    * AST node that keeps the line and column of its token.
    */
   public static class CommonAstWithPosition extends CommonAST
   {
      /**
       * Stay 0 until initialize copies the position from a Token or from another AST node.
       */
      private int line = 0;
      private int column = 0;
      
      public void initialize(Token t) 
      {
         super.initialize(t);
         line = t.getLine();
         column = t.getColumn();
      }
      
      public void initialize(AST t) 
      {
         super.initialize(t);
         line = t.getLine();
         column = t.getColumn();
      }

      /**
       * @return Returns the column.
       */
      public int getColumn()
      {
         return column;
      }
      
      /**
       * @return Returns the line.
       */
      public int getLine()
      {
         return line;
      }
   }
   
   public static Map getIdentifiers(String expressions)
   throws RecognitionException, TokenStreamException
   {
      return getTokens(expressions, SqlTokenTypes.IDENTIFIER);
   }

   public static Map getExpressions(String expressions)
   throws RecognitionException, TokenStreamException
   {
      return getTokens(expressions, SqlTokenTypes.CARNOT_EXPRESSION);
   }
   
   private static Map getTokens(String expressions, int tokenType)
   throws RecognitionException, TokenStreamException
   {
      if (StringUtils.isEmpty(expressions))
      {
         // An immutable empty map is returned without running the lexer or parser.
         return Collections.EMPTY_MAP;
      }
      
      AST ast = getWhereConditionAst(expressions);
      
      ExtractTokenVisitor visitor = new ExtractTokenVisitor(tokenType);
      visitor.visit(ast);
      
      return visitor.getTokens();
   }
   
   private static AST getWhereConditionAst(String whereCondition)
   throws RecognitionException, TokenStreamException
   {
      SqlLexer lexer = new SqlLexer(new StringReader(whereCondition));
      SqlParser parser = new SqlParser(lexer);
      // Plain CommonAST nodes report line and column 0, so without this node class every recorded
      // position would be (0, 0).
      parser.getASTFactory().setASTNodeClass(CommonAstWithPosition.class);
      // Raising the guessing level before where_condition() runs makes ANTLR 2 parser rules
      // rethrow recognition errors rather than report and recover, so malformed input reaches the
      // caller as a RecognitionException.
      parser.getInputState().guessing++;
      parser.where_condition();
      return parser.getAST();
   }
   
   private ParsingUtils()
   {
      // prevent instantiation of static class
   }
}
