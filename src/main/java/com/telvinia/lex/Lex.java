package com.telvinia.lex;

/**
 * Tokenizer for Parser. next() returns the token it has just read; getValue() gives that token's
 * text: a name or keyword as written (a dotted name such as a.id is one ID), a number as written,
 * a quoted literal without its quotes (a doubled quote inside stays doubled), an operator's
 * characters, and "" at the end of input or at a ';' that ends the statement, where next() keeps
 * returning EOS.
 */
public class Lex
{
	private String input;
	private int pos = 0;
	private int lineStart = 0;

	private int tokenStart = 0;
	private int tokenLineStart = 0;
	private String value = "";

	public Lex(String input)
	{
		this.input = input;
	}

	public Token next()
	{
		int n = input.length();

		// white space, new lines included, only separates tokens
		while (pos < n && Character.isWhitespace(input.charAt(pos)))
		{
			if (input.charAt(pos) == '\n')
				lineStart = pos + 1;
			pos++;
		}

		tokenStart = pos;
		tokenLineStart = lineStart;

		if (pos >= n || input.charAt(pos) == ';')
		{
			value = "";
			return Token.EOS;
		}

		char c = input.charAt(pos);

		if (Character.isLetter(c) || c == '_')
		{
			pos++;
			while (pos < n && (Character.isLetterOrDigit(input.charAt(pos)) || input.charAt(pos) == '_'
					|| input.charAt(pos) == '.'))
				pos++;
			value = input.substring(tokenStart, pos);
			return KeyWords.resolve(value);
		}

		if (Character.isDigit(c) || (c == '.' && pos + 1 < n && Character.isDigit(input.charAt(pos + 1))))
		{
			return number();
		}

		if (c == '\'' || c == '"')
		{
			// the body runs to the matching quote; two of them in a row belong to the body
			pos++;
			while (pos < n)
			{
				if (input.charAt(pos) == c)
				{
					if (pos + 1 < n && input.charAt(pos + 1) == c)
					{
						pos += 2;
						continue;
					}
					value = input.substring(tokenStart + 1, pos);
					pos++;
					return c == '\'' ? Token.CHARLIT : Token.STRINGLIT;
				}
				pos++;
			}
			value = input.substring(tokenStart + 1);
			return c == '\'' ? Token.ERRORCHARLIT : Token.ERRORSTRINGLIT;
		}

		pos++;
		char d = pos < n ? input.charAt(pos) : 0;
		Token token;

		switch (c)
		{
		case '(': token = Token.LPAREN; break;
		case ')': token = Token.RPAREN; break;
		case '{': token = Token.LCURL; break;
		case '}': token = Token.RCURL; break;
		case '[': token = Token.LBRA; break;
		case ']': token = Token.RBRA; break;
		case ',': token = Token.COMMA; break;
		case '.': token = Token.DOT; break;
		case '+': token = Token.ADD; break;
		case '-': token = Token.SUB; break;
		case '*': token = Token.MUL; break;
		case '/': token = Token.DIV; break;
		case '%': token = Token.MOD; break;
		case '=':
			if (d == '=') pos++;
			token = Token.EQ;
			break;
		case '!':
			if (d == '=')
			{
				pos++;
				token = Token.NE;
			}
			else
				token = Token.ERROR;
			break;
		case '<':
			if (d == '=')
			{
				pos++;
				token = Token.LE;
			}
			else if (d == '>')
			{
				pos++;
				token = Token.NE;
			}
			else
				token = Token.LT;
			break;
		case '>':
			if (d == '=')
			{
				pos++;
				token = Token.GE;
			}
			else
				token = Token.GT;
			break;
		default:
			token = Token.ERROR;
		}

		value = input.substring(tokenStart, pos);
		return token;
	}

	/**
	 * Digits, an optional fraction and an optional exponent: INTEGER when there is neither,
	 * otherwise REAL.
	 */
	private Token number()
	{
		int n = input.length();
		boolean real = false;

		while (pos < n && Character.isDigit(input.charAt(pos)))
			pos++;

		if (pos < n && input.charAt(pos) == '.')
		{
			real = true;
			pos++;
			while (pos < n && Character.isDigit(input.charAt(pos)))
				pos++;
		}

		if (pos < n && (input.charAt(pos) == 'e' || input.charAt(pos) == 'E'))
		{
			int e = pos + 1;
			if (e < n && (input.charAt(e) == '+' || input.charAt(e) == '-'))
				e++;
			if (e < n && Character.isDigit(input.charAt(e)))
			{
				real = true;
				pos = e;
				while (pos < n && Character.isDigit(input.charAt(pos)))
					pos++;
			}
		}

		value = input.substring(tokenStart, pos);
		return real ? Token.REAL : Token.INTEGER;
	}

	/**
	 * Text of the token last returned by next().
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Column of the last token's first character within its line.
	 */
	public int getPosition()
	{
		return tokenStart - tokenLineStart;
	}

	/**
	 * The input line holding the last token.
	 */
	public String getLine()
	{
		int end = input.indexOf('\n', tokenLineStart);
		if (end < 0)
			end = input.length();
		return input.substring(tokenLineStart, end);
	}
}
