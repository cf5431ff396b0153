/*
 * Maps an identifier's text to a keyword token by comparing it, ignoring case, against each
 * token's spelling in a fixed table, so "select" and "SELECT" both give Token.SELECT.
 */
package com.telvinia.lex;

public class KeyWords {
    private static Token kw[] = {Token.TRUE, Token.FALSE, Token.AND, Token.OR, Token.NOT, Token.HOSTUSER,
            Token.NULL, Token.BETWEEN, Token.IN, Token.LIKE, Token.IS, Token.DESC, Token.ASC, Token.AS,
             Token.GROUP, Token.ORDER, Token.BY,
            Token.INSERT, Token.INTO, Token.VALUES, Token.UPDATE, Token.SET, Token.WHERE, Token.SELECT, Token.FROM,
            Token.LIMIT, Token.DISTINCT, Token.EXISTS};

    public static Token resolve(String s) {
        for (int p = 0, l = kw.length; p < l; p++) {
            if (kw[p].getSpelling().equalsIgnoreCase(s)) {
                return kw[p];
            }
        }
        // No match, including a null string, gives Token.ID.
        return Token.ID;
    }
}
