header
{
package ag.carnot.reporting.common.parser;
}

/**
 * Parses an SQL where condition into a tree whose nodes carry the token types of SqlTokenTypes.
 * Operators are the roots of their operands; a function call is a FUNCTION node over its
 * arguments.
 */
class SqlParser extends Parser;
options
{
   exportVocab = Sql;
   k = 2;
   buildAST = true;
   defaultErrorHandler = false;
}

/*
 * The vocabulary is the one of the interface SqlTokenTypes in src/main/java, which both generated
 * classes implement. Types are numbered from 4 in the order given here, so this list matches that
 * interface entry by entry; a token must not be added, dropped or moved. Only the keywords that
 * where_condition uses have a literal text; the other names stay plain token types, so words such
 * as "count" or "user" remain identifiers. The SqlTokenTypes.java that ANTLR writes from this list
 * is not compiled.
 */
tokens
{
   SQL_STATEMENT; SELECT_LIST; TABLE_REFERENCE_LIST; WHERE_CONDITION; SUBQUERY;            // 4
   SQL_IDENTIFIER; SQL_LITERAL; FUNCTION; GROUP_FUNCTION; USER_FUNCTION; MULTIPLY; SEMI;   // 9
   LITERAL_union; OPEN_PAREN; CLOSE_PAREN; LITERAL_select; LITERAL_all; LITERAL_distinct;  // 16
   LITERAL_from; LITERAL_where; COMMA; ASTERISK; DOT; PLUS; MINUS; CARNOT_EXPRESSION;      // 22
   BOOLEAN_EXPRESSION_TRUE; BOOLEAN_EXPRESSION_FALSE; LITERAL_as; DIVIDE; VERTBAR;         // 30
   NUMBER; QUOTED_STRING; LITERAL_null="null"; LITERAL_abs; LITERAL_ceil; LITERAL_floor;   // 35
   LITERAL_mod; LITERAL_power; LITERAL_round; LITERAL_sign; LITERAL_sqrt; LITERAL_trunc;   // 41
   LITERAL_chr; LITERAL_initcap; LITERAL_lower; LITERAL_lpad; LITERAL_ltrim;               // 47
   LITERAL_replace; LITERAL_rpad; LITERAL_rtrim; LITERAL_soundex; LITERAL_substr;          // 52
   LITERAL_translate; LITERAL_upper; LITERAL_ascii; LITERAL_instr; LITERAL_length;         // 57
   LITERAL_concat; LITERAL_avg; LITERAL_count; LITERAL_max; LITERAL_min; LITERAL_stddev;   // 62
   LITERAL_sum; LITERAL_variance; LITERAL_chartorowid; LITERAL_convert; LITERAL_hextoraw;  // 68
   LITERAL_rawtohex; LITERAL_rowidtochar; LITERAL_to_char; LITERAL_to_date;                // 73
   LITERAL_to_number; LITERAL_decode; LITERAL_dump; LITERAL_greatest; LITERAL_least;       // 77
   LITERAL_nvl; LITERAL_uid; LITERAL_userenv; LITERAL_vsize; LITERAL_user;                 // 82
   LITERAL_sysdate; AT_SIGN; LITERAL_or="or"; LITERAL_and="and"; LITERAL_prior;            // 87
   LITERAL_not="not"; LITERAL_in="in"; LITERAL_like="like"; LITERAL_escape="escape";       // 92
   LITERAL_between="between"; LITERAL_is="is"; LITERAL_any; LITERAL_exists; EQ; LT; GT;    // 96
   NOT_EQ; LE; GE; LITERAL_start; LITERAL_with; LITERAL_connect; LITERAL_by;               // 103
   LITERAL_group; LITERAL_having; LITERAL_intersect; LITERAL_minus; LITERAL_order;         // 110
   LITERAL_asc; LITERAL_desc; LITERAL_for; LITERAL_update; LITERAL_of; LITERAL_nowait;     // 115
   LITERAL_delete; LITERAL_set; IDENTIFIER; N; DOUBLE_QUOTE; WS; ML_COMMENT;               // 121
}

where_condition
   : condition EOF!
   ;

condition
   : and_condition ( LITERAL_or^ and_condition )*
   ;

and_condition
   : not_condition ( LITERAL_and^ not_condition )*
   ;

not_condition
   : LITERAL_not^ not_condition
   | predicate
   ;

predicate
   : expression
     ( ( EQ^ | NOT_EQ^ | LT^ | GT^ | LE^ | GE^ ) expression
     | ( LITERAL_not )?
       ( LITERAL_in^ OPEN_PAREN! expression_list CLOSE_PAREN!
       | LITERAL_like^ expression ( LITERAL_escape expression )?
       | LITERAL_between^ expression LITERAL_and! expression
       )
     | LITERAL_is^ ( LITERAL_not )? LITERAL_null
     )?
   ;

expression_list
   : expression ( COMMA! expression )*
   ;

expression
   : term ( ( PLUS^ | MINUS^ | VERTBAR^ VERTBAR! ) term )*
   ;

term
   : factor ( ( ASTERISK^ | DIVIDE^ ) factor )*
   ;

factor
   : ( PLUS^ | MINUS^ ) factor
   | primary
   ;

primary
   : NUMBER
   | QUOTED_STRING
   | LITERAL_null
   | CARNOT_EXPRESSION
   | IDENTIFIER ( DOT^ IDENTIFIER )*
   // the name of a called function is no column identifier
   | f:IDENTIFIER^ { #f.setType(FUNCTION); } OPEN_PAREN! ( expression_list )? CLOSE_PAREN!
   | OPEN_PAREN! condition CLOSE_PAREN!
   ;

class SqlLexer extends Lexer;
options
{
   exportVocab = Sql;
   k = 2;
   charVocabulary = '\u0003'..'\uFFFE';
   testLiterals = false;
   caseSensitiveLiterals = false;
   defaultErrorHandler = false;
}

{
   /**
    * A tab counts as one column, so that a column minus one is the character offset in its line.
    */
   public void tab()
   {
      setColumn(getColumn() + 1);
   }
}

WS
   : ( ' '
     | '\t'
     | '\f'
     | '\r' ( options { generateAmbigWarnings = false; } : '\n' )? { newline(); }
     | '\n' { newline(); }
     )
     { $setType(Token.SKIP); }
   ;

OPEN_PAREN : '(' ;
CLOSE_PAREN : ')' ;
COMMA : ',' ;
DOT : '.' ;
PLUS : '+' ;
MINUS : '-' ;
ASTERISK : '*' ;
DIVIDE : '/' ;
VERTBAR : '|' ;
EQ : '=' ;
NOT_EQ : "!=" ;

LT
   : '<' ( '>' { $setType(NOT_EQ); } | '=' { $setType(LE); } )?
   ;

GT
   : '>' ( '=' { $setType(GE); } )?
   ;

NUMBER
   : ( '0'..'9' )+ ( '.' ( '0'..'9' )* )?
   ;

QUOTED_STRING
   : '\''
     ( options { generateAmbigWarnings = false; }
     : "''"
     | '\n' { newline(); }
     | ~( '\'' | '\n' )
     )*
     '\''
   ;

CARNOT_EXPRESSION
   : "${" ( ~( '}' | '\n' | '\r' ) )+ '}'
   ;

IDENTIFIER
   options { testLiterals = true; }
   : ( 'a'..'z' | 'A'..'Z' ) ( 'a'..'z' | 'A'..'Z' | '0'..'9' | '_' )*
   ;
