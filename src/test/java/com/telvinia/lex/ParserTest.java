/*
 * Checks that Parser turns SQL-like text into a postfix string of tokens joined by "&@", operands
 * before their operator, and that it reports where a failed parse stopped. Most cases go through
 * postfix, which fails the test, naming the input, when parse() returns false. Others build a
 * Parser directly to set an option or to read getError and getErrorPosition.
 */
package com.telvinia.lex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	private static String postfix(String expr) {
		Parser parser = new Parser(expr);
		assertTrue(expr, parser.parse());
		return parser.getExpression();
	}

	@Test
	public void mainPrintsThePostfixFormOfItsSample() {
		// main writes to System.err, so the stream is swapped for an autoflushing buffer and
		// restored in finally, even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			Parser.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("VALUE(id)&@'AF[[1:68]]AF'&@=&@VALUE(item)&@'TASKLIST'&@=&@AND&@VALUE(time)&@IS&@NOT&@NULL"
				+ "&@VALUE(time)&@'<null>'&@=&@OR&@AND", out.toString().trim());
	}

	@Test
	public void acceptsTheGrammarOfItsProductions() {
		// precedence: AND before OR; <> and != are one operator; a dotted name is one column
		assertEquals("VALUE(a.x)&@1&@!=&@VALUE(b)&@2&@!=&@VALUE(c)&@3.5&@<=&@AND&@OR",
				postfix("a.x != 1 or b <> 2 AND c <= 3.5"));
		// NOT comes right after the left operand, the subquery's clauses are chained with ADD, and
		// IN carries (0) as it does for a plain list.
		assertEquals("VALUE(x)&@NOT&@SELECT&@VALUE(id)&@FROM&@ADD&@TABLE(t)&@ADD&@ADD&@WHERE&@VALUE(y)&@1&@=&@ADD"
				+ "&@ADD&@IN(0)", postfix("x not in (select id from t where y=1)"));
		assertEquals("VALUE(x)&@1&@2&@COMMA&@IN(0)", postfix("x in (1,2)"));
		assertEquals("VALUE(a)&@1&@5&@AND&@between", postfix("a between 1 and 5"));
		assertEquals("VALUE(n)&@'it''s'&@LIKE&@VALUE(x)&@IS&@NOT&@NULL&@AND", postfix("n like 'it''s' and x is not null"));
		// Unary minus becomes NEG after its operand; a call pushes its argument and then
		// FUNCTION(name) and ADD; an empty call pushes VALUE().
		assertEquals("1&@NEG&@VALUE(name)&@FUNCTION(lower)&@ADD&@<", postfix("-1 < lower(name)"));
		assertEquals("VALUE(d)&@VALUE()&@FUNCTION(now)&@ADD&@<", postfix("d < now()"));
		// a statement longer than 200 codes
		StringBuilder list = new StringBuilder("x in (0");
		// Adds 1 to 149 after the initial 0, so 150 values; the tail shows one COMMA after each
		// value from the second on.
		for (int i = 1; i < 150; i++)
			list.append(',').append(i);
		assertTrue(postfix(list.append(')').toString()).endsWith("149&@COMMA&@IN(0)"));
		assertEquals("VALUE(a)&@1&@=&@ORDER&@ADD&@BY&@ADD&@VALUE(b)&@DESC&@ADD&@VALUE(5)&@LIMIT&@ADD&@ADD",
				postfix("a=1 order by b desc limit 5"));
		assertEquals("INSERT&@INTO&@ADD&@VALUE(a)&@VALUE(b)&@COMMA&@FUNCTION(t)&@ADD&@1&@'x'&@COMMA&@VALUES&@ADD",
				postfix("insert into t(a,b) values(1,\"x\")"));
		// an UPDATE with WHERE marks the row modified, unless it is a sync statement
		String update = "update t set a=1 where c=2";
		assertEquals("UPDATE&@TABLE(t)&@ADD&@set&@ADD&@VALUE(a)&@1&@=&@VALUE(AF_IS_MODIFIED)&@'true'&@=&@COMMA&@ADD"
				+ "&@WHERE&@VALUE(c)&@2&@=&@ADD&@ADD", postfix(update));
		Parser sync = new Parser(update);
		sync.setSyncSql(true);
		assertTrue(sync.parse());
		assertEquals("UPDATE&@TABLE(t)&@ADD&@set&@ADD&@VALUE(a)&@1&@=&@ADD&@WHERE&@VALUE(c)&@2&@=&@ADD&@ADD",
				sync.getExpression());
	}

	@Test
	public void aStatementThatDoesNotParseReportsWhere() {
		// The error text repeats the input, then CRLF, then as many spaces as the position (5
		// here) before the caret under '?'.
		Parser parser = new Parser("id = ?");
		assertFalse(parser.parse());
		assertEquals("id = ?\r\n     ^Invalid Expression\r\n", parser.getError());
		assertEquals(5, parser.getErrorPosition());
		// unclosed parenthesis, a missing operand, literals of two types, an unclosed quote
		assertFalse(new Parser("(a = 1").parse());
		assertFalse(new Parser("a = ").parse());
		assertFalse(new Parser("1 = '1'").parse());
		// For an unclosed quote the marker starts at index 4, the quote itself, and spans four
		// carets.
		Parser quote = new Parser("x = 'open");
		assertFalse(quote.parse());
		assertEquals("x = 'open\r\n    ^^^^Invalid Expression\r\n", quote.getError());
	}
}
