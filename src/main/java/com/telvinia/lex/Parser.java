/*
 * Turns a SQL-like statement or condition into a postfix list of OP codes, which are later
 * executed against a QueryTransformer. parse resets the output and calls expr(0), which climbs
 * precedence levels down to factor; factor handles literals, identifiers, parentheses and
 * statement keywords, often recursing back into expr. All routines share the one-token lookahead
 * t, advance it with lex.next(), and append codes after their operands, so a - b becomes a, b,
 * SUB. They also return a ValueObject type code, 0 meaning unknown, checked through
 * CompatibleTypes. Call setSyncSql before parse, then read getCodes, getCodeCount, getExpression
 * or getError.
 */
package com.telvinia.lex;

import com.telvinia.sqltransformer.QueryTransformer;

/**
 * EXPRESSION PARSER
 */
public class Parser
{
    /**
     * Tokenizer over the statement; getValue gives the text of the current token t, so it must be
     * read before t is advanced.
     */
    private Lex   lex;
    /**
     * One-token lookahead tested by every branch; after a syntax error it holds Token.ERROR, which
     * is never EOS, so parse returns false.
     */
    private Token t;
    /**
     * Sized by the constructors from the statement: 200 codes and two for each of its characters,
     * more than a statement emits (at most about one code a character).
     */
    private OP[]  codes;
    /**
     * Count of filled entries in codes and the next free index; only codes[0] to codes[nops-1] are
     * meaningful.
     */
    private int   nops  = 0;

    /**
     * Error report built by syntaxError; parse sets it to empty, and each later syntax error
     * overwrites it.
     */
    private String errs;
    
    /**
     * When true, an update with a WHERE clause gets no AF_IS_MODIFIED=true assignment appended; it
     * is read only in the SET branch of factor.
     */
    private boolean isSyncSql = false;

    /**
     * Optional transformer; when present it is handed the table name of an update (an identifier
     * followed by SET).
     */
    private QueryTransformer qt = null;
    
    public Parser( String expr )
    {
        lex = new Lex( expr );
        // Prime the lookahead with the first token so parse can start on it at once.
        t = lex.next();
        codes = new OP[ 200 + 2 * expr.length() ];
    }

    public Parser( String expr, QueryTransformer _qt )
    {
        qt = _qt;
        lex = new Lex( expr );
        t = lex.next();
        codes = new OP[ 200 + 2 * expr.length() ];
    }
    
    /**
     * public method which indicates this insert or update statement is a sync.
     * it will add the AF_IS_MODIFIED=true to the mobilesql in a normal mobilesql insert/update statement 
     * otherwise it will not add the "AF_IS_MODIFIED=true".
     * @param value
     */
    public void setSyncSql(boolean value)
    {
        // The flag is read during parsing, so it must be set before parse to change the output.
        isSyncSql=value;
    }
    
    public boolean parse()
    {
        // Reset output and error text; the lexer is not rewound, so parsing reads from wherever
        // the token stream stands.
        errs = "";
        nops = 0;

        // Level 0 parses one operand chain; any token left over besides EOS is reported below.
        expr( 0 );

        // no more tokens
        if ( t == Token.EOS ) { return true; }

        // Also reached when t is already ERROR, in which case the report is rewritten for the
        // current position.
        syntaxError();
        return false;
    }

    public String getError()
    {
        return errs;
    }

    public int getErrorPosition()
    {
        return lex.getPosition();
    }

    public int getCodeCount()
    {
        return nops;
    }

    public OP[] getCodes()
    {
        // Backing array, larger than the output; getCodeCount tells how many entries are valid.
        return codes;
    }

    /**
     * EXPR 
     */
    private int expr( int level )
    {
        // Levels grow toward tighter binding; at the HIGHEST level an operand is parsed instead of
        // an operator chain.
        if ( Token.HIGHEST.getPrecedence() == level ) { return factor(); }

        int lvalue, rvalue;
        Token op;
        OP code;
        // Left operand first, parsed at the next tighter level, so its codes come before the
        // operator's.
        lvalue = expr( level + 1 );

        // Level 0 never takes an operator itself, so expr(0) stops at any token that is not an
        // operator of a deeper level, such as a closing parenthesis or a keyword its caller
        // handles.
        while ( level != 0 && t.getPrecedence() == level )
        {
            op = t;
            t = lex.next();
            code = null;

            // Right operand at level plus the token's association: with 1 it binds tighter, so
            // a-b-c groups as (a-b)-c; with 0 it recurses at the same level and groups to the
            // right.
            rvalue = expr( level + op.getAssociation() );

            if ( op == Token.ADD )
                code = new ADD( "+" );
            else if ( op == Token.SUB )
                code = new SUB();
            else if ( op == Token.MUL )
                code = new MUL();
            else if ( op == Token.DIV )
                code = new DIV();
            else if ( op == Token.MOD )
                code = new MOD();
            else if ( op == Token.GT )
                code = new GT();
            else if ( op == Token.GE )
                code = new GE();
            else if ( op == Token.LT )
                code = new LT();
            else if ( op == Token.LE )
                code = new LE();
            else if ( op == Token.EQ )
                code = new EQ();
            else if ( op == Token.NE )
                code = new NE();
            else if ( op == Token.AND )
                code = new AND();
            else if ( op == Token.OR )
                code = new OR();
            else if ( op == Token.COMMA )
                code = new COMMA();
            else if ( op == Token.AS )
            {
                // AS, VALUES, GROUP, ORDER and LIMIT write their codes directly and leave code
                // null, so nothing more is appended below.
                codes[nops++] = new AS();
            }
            else if ( op == Token.BETWEEN )
            {
                code = new BETWEEN();
            }
            else if ( op == Token.IN )
            {
                code = new IN();
            }
            else if ( op == Token.EXISTS )
            {
                code = new EXISTS();
            }
            else if ( op == Token.INTO )
            {
                code = new INTO();
            }
            else if ( op == Token.VALUES )
            {
                codes[nops++] = new VALUES();
                codes[nops++] = new ADD();
            }
            else if ( op == Token.GROUP )
            {
                // Emits GROUP, ADD, BY, ADD after the operand already parsed, skips one token,
                // parses the rest as a complete expression and closes with ADD; ORDER below works
                // the same way.
                codes[nops++] = new GROUP();
                codes[nops++] = new ADD();
                codes[nops++] = new BY();
                codes[nops++] = new ADD();

                t = lex.next();
                this.expr( 0 );

                codes[nops++] = new ADD();
            }
            else if ( op == Token.ORDER )
            {
                codes[nops++] = new ORDER();
                codes[nops++] = new ADD();
                codes[nops++] = new BY();
                codes[nops++] = new ADD();

                t = lex.next();
                this.expr( 0 );

                codes[nops++] = new ADD();
            }
            else if ( op == Token.LIMIT )
            {
                codes[nops++] = new LIMIT();
                codes[nops++] = new ADD();
            }

            if ( code != null ) 
                codes[nops++] = code;

            // 0 means unknown (identifiers, functions, clauses), and any unknown operand makes the
            // result unknown without a check; for a = 1, VALUE(a) gives 0, so nothing is checked.
            // Two known types go through CompatibleTypes, where a 0 result is reported as a syntax
            // error.
            if ( lvalue == 0 || rvalue == 0 )
            {
                lvalue = 0;
            }
            else
            {
                lvalue = CompatibleTypes.compute( op, lvalue, rvalue );
                if ( lvalue == 0 ) syntaxError();
            }
        }

        return lvalue;
    }

    /**
     * FACTOR
     */
    private int factor()
    {
        // code holds one literal code, appended at the end once its token is consumed; factor is
        // the returned type, 0 unless a branch sets it.
        OP code = null;
        int factor = 0;

        if ( t == Token.ID )
        {
            // Read the text before advancing, since getValue follows the current token.
            String id = lex.getValue();

            t = lex.next();

            // The token after the identifier chooses the construct. id IS [NOT] [NULL] emits
            // VALUE(id), IS, then NOT and NULL when present, and is typed Integer.
            if ( t == Token.IS )
            {
                codes[nops++] = new VALUE( id );
                codes[nops++] = new IS();

                t = lex.next();
                if ( t == Token.NOT )
                {
                    codes[nops++] = new NOT();
                    t = lex.next();
                }

                if ( t == Token.NULL )
                {
                    codes[nops++] = new NULL();
                    t = lex.next();
                }

                return ValueObject.Integer;

            }
            else if ( t == Token.ASC )
            {
                // id ASC emits VALUE(id), ASC, ADD, then at most one of: LIMIT n as VALUE(n),
                // LIMIT, ADD; or a comma and another sort item parsed by factor, followed by
                // COMMA. Paths that don't end at EOS fall through and return 0.
                codes[nops++] = new VALUE( id );
                codes[nops++] = new ASC();
                codes[nops++] = new ADD();

                t = lex.next();
                if ( t == Token.EOS ) return ValueObject.Integer;

                if ( t == Token.LIMIT )
                {
                    t = lex.next();
                    // The limit value's text is read after advancing, without checking its token
                    // type.
                    String value = lex.getValue();
                    codes[nops++] = new VALUE( value );
                    codes[nops++] = new LIMIT();
                    codes[nops++] = new ADD();

                    t = lex.next();
                    if ( t == Token.EOS ) return ValueObject.Integer;
                }
                else if ( t == Token.COMMA )
                {
                    t = lex.next();
                    factor();

                    codes[nops++] = new COMMA();
                }
            }
            else if ( t == Token.DESC )
            {
                // Same shape as the ASC branch, with a DESC code.
                codes[nops++] = new VALUE( id );
                codes[nops++] = new DESC();
                codes[nops++] = new ADD();

                t = lex.next();
                if ( t == Token.EOS ) return ValueObject.Integer;

                if ( t == Token.LIMIT )
                {
                    t = lex.next();
                    String value = lex.getValue();
                    codes[nops++] = new VALUE( value );
                    codes[nops++] = new LIMIT();
                    codes[nops++] = new ADD();

                    t = lex.next();
                    if ( t == Token.EOS ) return ValueObject.Integer;
                }
                else if ( t == Token.COMMA )
                {
                    t = lex.next();
                    factor();

                    codes[nops++] = new COMMA();
                }
            }
            else if ( t == Token.NOT )
            {
                // id NOT ... emits VALUE(id) and NOT, then NULL, or IN after its list parsed by
                // factor, or else any following expression.
                codes[nops++] = new VALUE( id );
                codes[nops++] = new NOT();

                t = lex.next();
                if ( t == Token.NULL )
                {
                    codes[nops++] = new NULL();
                    t = lex.next();
                }
                else if ( t == Token.IN )
                {
                    t = lex.next();
                    factor();
                    codes[nops++] = new IN();
                }
                else
                {
                    expr( 0 );
                }
            }
            else if ( t == Token.BETWEEN )
            {
                // id BETWEEN range: the range is parsed as one level-0 expression and BETWEEN
                // comes after it.
                codes[nops++] = new VALUE( id );

                t = lex.next();
                expr( 0 );
                codes[nops++] = new BETWEEN();
            }
            else if ( t == Token.INTO )
            {
                codes[nops++] = new INTO();
                t = lex.next();
                expr( 0 );
            }
            else if ( t == Token.SET )
            {
                // id SET ... is an update: the transformer, if any, is given the table name, then
                // TABLE(id), ADD, SET, ADD precede the first assignment.
                if(qt!=null)
                {
                    qt.getTableName(id);
                }
                codes[nops++] = new TABLE( id );
                codes[nops++] = new ADD();
                codes[nops++] = new SET();
                codes[nops++] = new ADD();

                t = lex.next();

                expr( 0 );

                // Further assignments separated by commas, each a full expression.
                while ( t != Token.WHERE && t == Token.COMMA )
                {
                    t = lex.next();
                    expr( 0 );
                }

                // Only an update with WHERE gets the extra AF_IS_MODIFIED = true assignment,
                // joined to the list by COMMA; ending at EOS appends nothing. Trace for t SET a=1
                // WHERE b=2: TABLE(t) ADD SET ADD VALUE(a) INTEGER(1) EQ VALUE(AF_IS_MODIFIED)
                // LIT(true) EQ COMMA ADD WHERE VALUE(b) INTEGER(2) EQ ADD ADD.
                if ( t == Token.WHERE )
                {
                    if(!isSyncSql)
                    {
                        //add AF_IS_MODIFIED=true
                        codes[nops++] = new VALUE( "AF_IS_MODIFIED" );
                        codes[nops++] = new LIT( "true" );
                        codes[nops++] = new EQ();
                        codes[nops++] = new COMMA();
                    }
                    codes[nops++] = new ADD();
                    codes[nops++] = new WHERE();

                    t = lex.next();
                    expr( 0 );

                    codes[nops++] = new ADD();
                    codes[nops++] = new ADD();
                }
                else if ( t == Token.EOS )
                {
                }
                else
                {
                    syntaxError();
                }
            }
            else if ( t == Token.LIKE )
            {
                // id LIKE pattern emits VALUE(id), the pattern as one factor, then LIKE; the IN
                // branch below uses the same order.
                codes[nops++] = new VALUE( id );
                t = lex.next();
                factor();
                codes[nops++] = new LIKE();
            }
            else if ( t == Token.IN )
            {
                codes[nops++] = new VALUE( id );
                t = lex.next();
                factor();
                codes[nops++] = new IN();
            }
            else if ( t == Token.EXISTS )
            {
                t = lex.next();
                factor();
                codes[nops++] = new EXISTS();
            }
            // function call
            else if ( t == Token.LPAREN )
            {
                // An identifier followed by ( is a function call.
                t = lex.next();

                // An empty argument list, as in now(), is one empty operand for FUNCTION.
                boolean noArguments = ( t == Token.RPAREN );
                if ( noArguments )
                {
                    codes[nops++] = new VALUE( "" );
                    t = lex.next();
                }

                while ( !noArguments )
                {
                    // Each argument is a level-0 expression; a closing parenthesis ends the list,
                    // a comma is skipped without a code, EOS ends it quietly and any other token
                    // is an error.
                    factor = expr( 0 );
                    if ( t == Token.RPAREN )
                    {
                        t = lex.next();
                        break;
                    }

                    if ( t == Token.COMMA )
                    {
                        t = lex.next();
                        continue;
                    }

                    if ( t != Token.EOS ) 
                        syntaxError();
                    break;
                }

                // The name comes after its arguments; the call is untyped, so 0 is returned.
                codes[nops++] = new FUNCTION( id );
                codes[nops++] = new ADD();

                return 0;
            }
            else
            {
                // A bare identifier becomes VALUE(id) and is untyped.
                codes[nops++] = new VALUE( id );
                factor = 0;
            }
        }
        else if ( t == Token.TRUE )
        {
            // Literals set code instead of writing it, so it is appended at the end of factor;
            // each returns its ValueObject type.
            code = new BOOLEAN( true );
            t = lex.next();

            factor = ValueObject.Boolean;
        }
        else if ( t == Token.FALSE )
        {
            code = new BOOLEAN( false );
            t = lex.next();

            factor = ValueObject.Boolean;
        }
        else if ( t == Token.INTEGER )
        {
            code = new INTEGER( lex.getValue() );
            t = lex.next();

            factor = ValueObject.Integer;
        }
        else if ( t == Token.REAL )
        {
            code = new REAL( lex.getValue() );
            t = lex.next();

            factor = ValueObject.Real;
        }
        else if ( t == Token.CHARLIT || t == Token.STRINGLIT )
        {
            code = new LIT( lex.getValue() );
            t = lex.next();

            factor = ValueObject.String;
        }
        else if ( t == Token.BETWEEN )
        {
            // Keyword forms without a leading identifier: BETWEEN, LIKE and NOT emit the same
            // codes as their identifier forms above, minus VALUE(id).
            t = lex.next();
            expr( 0 );
            codes[nops++] = new BETWEEN();
        }
        else if ( t == Token.LIKE )
        {
            t = lex.next();
            factor();
            codes[nops++] = new LIKE();
        }
        else if ( t == Token.NOT )
        {
            codes[nops++] = new NOT();

            t = lex.next();
            if ( t == Token.NULL )
            {
                codes[nops++] = new NULL();
                t = lex.next();
            }
            else if ( t == Token.IN )
            {
                t = lex.next();
                factor();
                codes[nops++] = new IN();
            }
            else
            {
                expr( 0 );
            }
        }
        else if ( t == Token.NULL )
        {
            codes[nops++] = new NULL();
            t = lex.next();
        }
        else if ( t == Token.INSERT )
        {
            // INSERT precedes the rest of the statement, parsed as one factor such as an INTO
            // clause.
            codes[nops++] = new INSERT();
            t = lex.next();
            factor();
        }
        // EXISTS SELECT * FROM x
        else if ( t == Token.EXISTS )
        {
            // The subquery is parsed first and EXISTS comes after it.
            t = lex.next();
            factor();
            codes[nops++] = new EXISTS();
        }
        // select - from
        else if ( t == Token.SELECT )
        {
            // SELECT [DISTINCT] list [FROM table] [WHERE cond]: the list is read one item per
            // pass, with FROM, AS and commas handled between items.
            codes[nops++] = new SELECT();

            t = lex.next();

            if ( t == Token.DISTINCT )
            {
                codes[nops++] = new DISTINCT();
                codes[nops++] = new ADD();

                t = lex.next();
            }

            while ( true )
            {
                factor = expr( 0 );

                if ( t == Token.FROM )
                {
                    codes[nops++] = new FROM();
                    codes[nops++] = new ADD();

                    // t is table name
                    t = lex.next();
                    // After advancing, the current token is the table name whose text becomes
                    // TABLE; unlike the update branch, the transformer is not consulted here.
                    codes[nops++] = new TABLE( lex.getValue() );
                    codes[nops++] = new ADD();

                    t = lex.next();
                }

                if ( t == Token.WHERE )
                {
                    // WHERE ends the select: ADD, WHERE, the condition, then ADD.
                    codes[nops++] = new ADD();
                    codes[nops++] = new WHERE();

                    t = lex.next();
                    expr( 0 );

                    codes[nops++] = new ADD();
                    factor = 0;
                    break;
                }
                else if ( t == Token.COMMA )
                {
                    t = lex.next();
                    continue;
                }
                else if ( t == Token.AS )
                {
                    // AS after an item emits AS and two ADDs, and the alias is parsed as the next
                    // list item.
                    codes[nops++] = new AS();
                    codes[nops++] = new ADD();
                    codes[nops++] = new ADD();

                    t = lex.next();
                    continue;
                }
                else if ( t == Token.RPAREN || t == Token.EOS )
                {
                    // A closing parenthesis is left for the enclosing parenthesised factor to
                    // match.
                    break;
                }

                syntaxError();
                break;
            }

            // One ADD closes the whole select, which is untyped.
            codes[nops++] = new ADD();
            factor = 0;

        }
        else if ( t == Token.UPDATE )
        {
            // UPDATE code, then the rest as one expression, where an identifier followed by SET
            // takes the update branch above.
            codes[nops++] = new UPDATE();
            t = lex.next();

            expr( 0 );
        }
        else if ( t == Token.INTO )
        {
            // INTO, ADD, then the rest as one untyped expression.
            codes[nops++] = new INTO();
            codes[nops++] = new ADD();

            t = lex.next();
            expr( 0 );

            factor = 0;
        }
        else if ( t == Token.WHERE )
        {
            // Standalone WHERE: WHERE, ADD, the condition, ADD.
            codes[nops++] = new WHERE();
            codes[nops++] = new ADD();

            t = lex.next();
            this.expr( 0 );

            codes[nops++] = new ADD();
            factor = 0;
        }
        else if ( t == Token.VALUES )
        {
            // Standalone VALUES puts ADD before VALUES, while the operator form in expr puts it
            // after.
            codes[nops++] = new ADD();
            codes[nops++] = new VALUES();

            t = lex.next();
            this.expr( 0 );

            codes[nops++] = new ADD();

            factor = 0;
        }
        // unary operators
        else if ( t == Token.ADD || t == Token.SUB || t == Token.NOT )
        {
            // Operand first, its type checked with CompatibleTypes when known, then NEG for minus;
            // unary plus emits no code.
            Token op = t;
            t = lex.next();

            factor = this.factor();

            if ( factor != 0 )
            {
                factor = CompatibleTypes.compute( op, factor );
                if ( factor == 0 )
                    syntaxError();
            }

            if ( op == Token.SUB )
                codes[nops++] = new NEG();
            else if ( op == Token.NOT ) 
                codes[nops++] = new NOT();

        }
        else if ( t == Token.LPAREN )
        {
            // Parenthesised expression; its type passes through unchanged.
            t = lex.next();
            factor = expr( 0 );

            // match reports an error when another token stands here, unless one was already
            // reported.
            if ( match( Token.RPAREN ) ) 
                t = lex.next();
        }
        else
        {
            // No rule starts with this token.
            syntaxError();
        }

        if ( code != null ) codes[nops++] = code;

        return factor;
    }

    private boolean match( Token token )
    {
        // An earlier error already set t to ERROR; return false without rewriting errs.
        if ( t == Token.ERROR )
            return false;

        if ( t == token )
            return true;

        syntaxError();
        return false;
    }

    private void syntaxError()
    {
        // Forcing t to ERROR makes later matches fail and leaves a token other than EOS, so parse
        // returns false.
        t = Token.ERROR;

        int i = lex.getPosition();
        String expr = lex.getLine();
        String token = lex.getValue();

        // One space per lexer position, one ^ per character of the current token: position 4 with
        // token "xy" gives "    ^^Invalid Expression", and position 0 with an empty token gives
        // "^".
        String pointer = repeat( " ", i ) + repeat( "^", token.length() );

        if ( pointer.length() < 1 )
            pointer = pointer + "^";
        else
            pointer = pointer + "Invalid Expression";

        // The statement line, then the marker line, each ending in CR LF.
        errs = expr + "\r\n" + pointer + "\r\n";

    }

    private String repeat( String s, int count )
    {
        // Each set bit of count adds the current s, which doubles every step: count 5 (binary 101)
        // with "ab" adds one copy, doubles twice, then adds four copies, giving five; count 0 or
        // less gives an empty string.
        String result = "";

        while ( count > 0 )
        {
            if ( ( count & 1 ) != 0 ) result += s;
            s = s + s;
            count >>= 1;
        }

        return result;
    }

    /**
     * GET EXPRESSION
     */
    public String getExpression()
    {
        // Joins print() of the filled codes with &@ between them and none after the last; with no
        // codes the result is empty.
        int n = this.getCodeCount();
        OP[] codes = this.getCodes();
        String expr = "";

        for ( int i = 0; i < n; i++ )
        {
            expr += codes[i].print();
            if ( i != n - 1 ) expr += "&@";
        }

        return expr;
    }

    public static void main( String[] args )
    {
        // Demonstration: parses a fixed condition and prints the code text and count, or the error
        // report.
        String expr = "((id='AF[[1:68]]AF' and item='TASKLIST') and (time IS NOT NULL or time='<null>'))";
        
        Parser parser = new Parser( expr );

        if ( parser.parse() )
        {
            System.err.println( parser.getExpression() );
            System.out.println( "Counts " + parser.getCodeCount() );
        }
        else
        {
            System.err.println( parser.getError() );
        }
    }
}
