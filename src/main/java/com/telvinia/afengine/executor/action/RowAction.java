/*
 * Appends one row to a named table. The "$Table" input gives the table. Every other input field
 * becomes a cell keyed by its actual field name. The outcome goes to the output parameters as a
 * success or error state, and nothing runs while the context is in a break.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.Table;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RowAction extends Action {

	@Override
	public void execute(Context context) throws Exception {
		if (context.isBreak())
			return;

		try {
			copyInputParameters(context);
			String toTable = getInput().getValue("$Table").getActualValue();
			// A trailing ")" is dropped before the lookup, so "X)" resolves table "X".
			toTable = StringUtils.removeEnd(toTable, ")");
			Table table = context.getVariableResolver().getTable(toTable);
			HashMap<String, String> row = new HashMap<>();

			for (Field field : getInput().getFields()) {
				if (field.getName().equals("$Table"))
					continue;
				// If two fields share an actual field name, the later one overwrites the earlier
				// cell.
				row.put(field.getActualField(), field.getActualValue());
			}

			table.addRow(row);
			msgtype = "S";
			success = 1;
			message = "Success";
			copyOutputParameters(context);
		} catch (Exception e) {
			msgtype = "E";
			success = 0;
			message = e.getMessage();
			copyOutputParameters(context);
		}

	}

}
