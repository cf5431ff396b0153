/*
 * Sorts the table named by the "$Table" input, passing the context to the table's own sort, and
 * reports success or the exception message through the output parameters.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.Table;

import org.apache.commons.lang3.StringUtils;

public class SortAction extends Action{

	@Override
	public void execute(Context context) throws Exception {
		try{
			// The break check sits inside the try, so a break returns early without touching the
			// output parameters.
			if (context.isBreak())
				return;
			copyInputParameters(context);
			String toTable = getInput().getValue("$Table").getActualValue();
			// A trailing ")" is removed from the name before the table is resolved.
			toTable = StringUtils.removeEnd(toTable, ")");
			Table table = context.getVariableResolver().getTable(toTable);
			table.sort(context);
			success=1;
			msgtype="S";
			message="Success";
			copyOutputParameters(context);
			
		}catch(Exception e){
			success=0;
			msgtype="E";
			message=e.getMessage();
			copyOutputParameters(context);
		}
		
	}

}
