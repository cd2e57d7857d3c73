/*
 * Fixes the integer token type of each kind of token the SQL lexer and parser produce, from
 * keywords such as select and where through operators, punctuation and literals. Tree nodes carry
 * one of these values in getType(), and the visitors in this package compare against IDENTIFIER
 * and CARNOT_EXPRESSION to pick nodes out, so these numbers must stay identical to the ones the
 * lexer and parser assign.
 */
package ag.carnot.reporting.common.parser;

public interface SqlTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int SQL_STATEMENT = 4;
	int SELECT_LIST = 5;
	int TABLE_REFERENCE_LIST = 6;
	int WHERE_CONDITION = 7;
	int SUBQUERY = 8;
	int SQL_IDENTIFIER = 9;
	int SQL_LITERAL = 10;
	int FUNCTION = 11;
	int GROUP_FUNCTION = 12;
	int USER_FUNCTION = 13;
	int MULTIPLY = 14;
	int SEMI = 15;
	/**
	 * The LITERAL_ constants stand for keywords and built-in function names matched as words, such
	 * as union, select, to_char and nvl.
	 */
	int LITERAL_union = 16;
	int OPEN_PAREN = 17;
	int CLOSE_PAREN = 18;
	int LITERAL_select = 19;
	int LITERAL_all = 20;
	int LITERAL_distinct = 21;
	int LITERAL_from = 22;
	int LITERAL_where = 23;
	int COMMA = 24;
	int ASTERISK = 25;
	int DOT = 26;
	int PLUS = 27;
	int MINUS = 28;
	/**
	 * Token type collected by ParsingUtils.getExpressions; each such token's text becomes a key of
	 * the returned map.
	 */
	int CARNOT_EXPRESSION = 29;
	int BOOLEAN_EXPRESSION_TRUE = 30;
	int BOOLEAN_EXPRESSION_FALSE = 31;
	int LITERAL_as = 32;
	int DIVIDE = 33;
	int VERTBAR = 34;
	int NUMBER = 35;
	int QUOTED_STRING = 36;
	int LITERAL_null = 37;
	int LITERAL_abs = 38;
	int LITERAL_ceil = 39;
	int LITERAL_floor = 40;
	int LITERAL_mod = 41;
	int LITERAL_power = 42;
	int LITERAL_round = 43;
	int LITERAL_sign = 44;
	int LITERAL_sqrt = 45;
	int LITERAL_trunc = 46;
	int LITERAL_chr = 47;
	int LITERAL_initcap = 48;
	int LITERAL_lower = 49;
	int LITERAL_lpad = 50;
	int LITERAL_ltrim = 51;
	int LITERAL_replace = 52;
	int LITERAL_rpad = 53;
	int LITERAL_rtrim = 54;
	int LITERAL_soundex = 55;
	int LITERAL_substr = 56;
	int LITERAL_translate = 57;
	int LITERAL_upper = 58;
	int LITERAL_ascii = 59;
	int LITERAL_instr = 60;
	int LITERAL_length = 61;
	int LITERAL_concat = 62;
	int LITERAL_avg = 63;
	int LITERAL_count = 64;
	int LITERAL_max = 65;
	int LITERAL_min = 66;
	int LITERAL_stddev = 67;
	int LITERAL_sum = 68;
	int LITERAL_variance = 69;
	int LITERAL_chartorowid = 70;
	int LITERAL_convert = 71;
	int LITERAL_hextoraw = 72;
	int LITERAL_rawtohex = 73;
	int LITERAL_rowidtochar = 74;
	int LITERAL_to_char = 75;
	int LITERAL_to_date = 76;
	int LITERAL_to_number = 77;
	int LITERAL_decode = 78;
	int LITERAL_dump = 79;
	int LITERAL_greatest = 80;
	int LITERAL_least = 81;
	int LITERAL_nvl = 82;
	int LITERAL_uid = 83;
	int LITERAL_userenv = 84;
	int LITERAL_vsize = 85;
	int LITERAL_user = 86;
	int LITERAL_sysdate = 87;
	int AT_SIGN = 88;
	int LITERAL_or = 89;
	int LITERAL_and = 90;
	int LITERAL_prior = 91;
	int LITERAL_not = 92;
	int LITERAL_in = 93;
	int LITERAL_like = 94;
	int LITERAL_escape = 95;
	int LITERAL_between = 96;
	int LITERAL_is = 97;
	int LITERAL_any = 98;
	int LITERAL_exists = 99;
	int EQ = 100;
	int LT = 101;
	int GT = 102;
	int NOT_EQ = 103;
	int LE = 104;
	int GE = 105;
	int LITERAL_start = 106;
	int LITERAL_with = 107;
	int LITERAL_connect = 108;
	int LITERAL_by = 109;
	int LITERAL_group = 110;
	int LITERAL_having = 111;
	int LITERAL_intersect = 112;
	int LITERAL_minus = 113;
	int LITERAL_order = 114;
	int LITERAL_asc = 115;
	int LITERAL_desc = 116;
	int LITERAL_for = 117;
	int LITERAL_update = 118;
	int LITERAL_of = 119;
	int LITERAL_nowait = 120;
	int LITERAL_delete = 121;
	int LITERAL_set = 122;
	/**
	 * Token type collected by ParsingUtils.getIdentifiers and by the visitor in Main.
	 */
	int IDENTIFIER = 123;
	int N = 124;
	int DOUBLE_QUOTE = 125;
	int WS = 126;
	int ML_COMMENT = 127;
}
