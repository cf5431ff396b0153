/*
 * Prints engine log lines to standard output, prefixed with "AF Logs:".
 */
package com.telvinia;

public class AFObject {

	public static void log(String log) {
		System.out.println("AF Logs:" + log);
	}

	public static void log(String log, int newline) {
		System.out.println("AF Logs:" + log);
	}

}
