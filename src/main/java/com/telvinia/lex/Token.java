/*
 * Defines the lexer's token kinds, each with an operator precedence, an associativity and, for
 * keywords, a lower-case spelling; the constructors let each constant set only the values it
 * needs.
 */
package com.telvinia.lex;

public enum Token
{
   // Special
   UNDEF,
   EOS, // End Of String
   EOL, // End Of Line
   ID,
   HOSTUSER("hostuser"),
   // Numeric
   INTEGER,
   REAL,
   // Character / String
   CHARLIT,
   STRINGLIT,
   ERRORCHARLIT,
   ERRORSTRINGLIT,
   // Special Data Types
   INT8,
   INT16,
   INT32,
   INT64,
   REAL4,
   REAL8,
   // Boolean
   BOOL,
   TRUE("true"),
   FALSE("false"),
   // Delimiters
   LPAREN, RPAREN,
   LCURL, RCURL,
   LBRA, RBRA,
   // Separators
   DOT, COMMA(2),
   // Operators (assoc 0 = right, 1 = left)
   ASGN(1, 0),
   OR("or", 2),
   AND("and", 3),
   EQ(4), NE(4),
   LT(5), LE(5), GT(5), GE(5),
   ADD(6), SUB(6),
   MUL(7), DIV(7), MOD(7),
   /**
    * Unary minus shares precedence 8 with NOT, IDENT, BETWEEN, NULL and LIKE, all
    * right-associative.
    */
   NEG(8, 0),
   NOT("not", 8, 0),
   // Grouping
   IDENT(8, 0),
   HIGHEST(9),
   // UnDefined
   ERROR,
   // Logical Operators
   IN("in", 4),
   EXISTS("exists"),
   BETWEEN("between", 8, 0),
   NULL("null", 8, 0),
   LIKE("like", 8, 0),
   IS("is"),
   // Clauses
   DESC("desc"), ASC("asc"),
   AS("as", 2),
   ORDER("order", 1), GROUP("group", 1),
   BY("by"),
   // queries information
   INSERT("insert"),
   INTO("into", 4),
   VALUES("values", 4),
   UPDATE("update", 4),
   SET("set", 4),
   // Queries
   WHERE("where"),
   SELECT("select"),
   FROM("from"),
   LIMIT("limit", 2),
   DISTINCT("distinct");

   /**
    * Constants built without a precedence keep 0, so keywords such as WHERE or SELECT report
    * precedence 0.
    */
   private int prec = 0;
   private int assoc = 1;   // binary ops
   /**
    * Empty for symbols and non-keyword kinds; only constants given a string argument have a
    * spelling.
    */
   private String spelling = "";

   Token( ) {}
   Token( int prec )                    { this.prec = prec; }
   Token( int prec, int assoc )         { this.prec = prec; this.assoc = assoc; }
   Token( String spelling )             { this.spelling = spelling; }
   Token( String spelling, int prec )         { this.spelling = spelling; this.prec = prec; }
   Token( String spelling, int prec, int assoc ) { this.spelling = spelling; this.prec = prec; this.assoc = assoc; }

   public int    getPrecedence() { return prec; }
   public int    getAssociation() { return assoc; }
   public String getSpelling() { return spelling; }

}
