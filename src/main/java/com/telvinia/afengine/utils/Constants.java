/*
 * Shared key names and message codes. The separator constants are regular expressions meant for
 * String.split, so the dollar sign, dot and backslash are escaped to match literally.
 */
package com.telvinia.afengine.utils;

public interface Constants
{
	static public final String EXPRESSION = "Expression";
	static public final String REPEATER_VAR = "Table";
	static public final String FIELD_SEPERATOR = "\\$";
	static public final String PARAMETER_SEPERATOR = "\\.";
	/**
	 * Matches a backslash followed by n as two literal characters, not a newline.
	 */
	static public final String ROW_FIELD_SEPERATOR = "\\\\n";

	static public final String BOS = "BOS";
	static public final String BOS_INPUT = "Input";
	static public final String BOS_OUTPUT = "Output";
	static public final String BOS_LOCAL = "Local";
	static public final String BOS_ENV = "Environment";

	static public final String DATA_BYTES = "Bytes";
	static public final String DATA_BYTES_READ = "BytesRead";

	static public final String FILE_PATH = "File";
	static public final String FILE_NAME = "name";
	/**
	 * These keys start with the literal dollar sign that FIELD_SEPERATOR splits on.
	 */
	static public final String URL = "$url";
	static public final String PRJ_NAME = "$Prjname";
	static public final String BOS_NAME = "$Bosname";
	static public final String QUERY = "$Query";
	static public final String DATABASE = "$Database";
	static public final String TABLE = "$Table";
	static public final String WHERE = "$Where";
	static public final String NAME = "$Name";
	/**
	 * Same text as QUERY, so the two name one key.
	 */
	static public final String QUERY_ACT = "$Query";
	static public final String SYSTEM = "$System";
	static public final String LANE_TYPE = "$Lane_Type";
	
	static public final int MSG_CONNECTION_LOST = 6;
	static public final int MSG_CONNECTION_STOPPED = 5;
	static public final int MSG_READ = 8;
	static public final int MSG_BLUETOOTH_LOST = 9;

	static public final String OUTPUT_FORMAT_XML = "xml";
}
