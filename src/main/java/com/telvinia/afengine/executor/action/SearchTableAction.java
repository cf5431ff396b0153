/*
 * Looks up one value in a table. It finds the row whose input column equals the evaluated "value"
 * expression and reads that row's output column. The result goes to each "BOS"-qualified output
 * field. When loops are active, it also goes into the current row of the looped table named in the
 * output path. Errors are reported through the output parameters.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.expr.Expression;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.Table;
import com.telvinia.afengine.utils.VariableResolver;

import org.apache.commons.lang3.StringUtils;

public class SearchTableAction extends Action {

	@Override
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;

		try {
			VariableResolver resolver = context.getVariableResolver();

			String tableName = getInput().getValueUsingPath("Table");
			tableName = StringUtils.removeEnd(tableName, ")");

			Table t = context.getVariableResolver().getTable(tableName);
			// Column inputs are full paths; getActualField reduces them to the bare column name.
			String inputColumnName = getActualField(getInput().getValueUsingPath("inputColumn"));
			String outputColumnName = getActualField(getInput().getValueUsingPath("outputColumn"));
			String searchValue = getInput().getValueUsingPath("value");

			Expression expr = new Expression(context, searchValue);
			// The "value" input is an encoded expression, evaluated against the context and turned
			// into text before searching.
			searchValue = expr.evaluate().toString();
			String outputValue = t.findValue(inputColumnName, searchValue, outputColumnName);

			message = "success";
			msgtype = "S";
			success = 1;

			for (Field field : getOutput().getFields()) {
				String[] values = field.getName().split("\\."); // BOS.INDENT -- [$BOS$ATTR][$TenantID$DOCUMENTNO]
				if (values[0].contains("BOS")) {
					String[] qualifiers = values[0].split("\\$"); // BOS -- [$BOS$ATTR]
					String[] columns = values[1].split("\\$"); // INDENT-- [$TenantID$DOCUMENTNO]

					// For "$BOS$ATTR.$T$COL", columns[length-2] is "T", the loop's table, and
					// "COL" is written into the row the loop currently points at, but only if that
					// table has the column.
					if (context.hasLoops()) {
						TLoop tloop = context.getTable(columns[columns.length - 2]);
						if (tloop != null) {
							int index = tloop.getTable().getColumnIndex(columns[columns.length - 1]);
							if (index != -1) {
								tloop.getTable().getRow(tloop.getIndex()).set(index, outputValue);
							}
						}
					}
					// The result is also written into the resolved output target when it is a
					// Field; other kinds are skipped.
					Object obj = resolver.getOutputValue(qualifiers[1], columns[columns.length - 1]);
					if (obj != null && obj instanceof Field) {
						((Field) obj).setActualValue(outputValue);
					}
				}
			}

			copyOutputParameters(context);
		} catch (Exception e) {
			message = e.getMessage();
			msgtype = "E";
			success = 0;
			copyOutputParameters(context);
		}

	}

	/**
	 * Strips a trailing ")", takes the part after the first "." and returns its last "$" segment,
	 * so "$BOS$ATTR.$T$COL)" gives "COL". An input with no "." throws, which execute reports as an
	 * error.
	 */
	private String getActualField(String data) {
		String[] split = StringUtils.removeEnd(data, ")").split("\\.");
		String[] col = split[1].split("\\$");
		return col[col.length - 1];
	}

}
