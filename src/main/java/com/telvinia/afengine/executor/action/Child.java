/*
 * Wraps one child element of an action, building the Action subclass named by its element name;
 * BosExecutor reads it through getAction(). The executor skips a child whose action is null,
 * treats child 0 of a condition as the true branch and child 1 as the false branch, and runs child
 * 0 of a repeater or loop as its body.
 */
package com.telvinia.afengine.executor.action;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;

@Default
public class Child
{
	/**
	 * Accepts the same 26 element names that Bos accepts for its root action, so any action kind
	 * can be nested here.
	 */
	@ElementUnion({@Element(name = "condition", type = ConditionAction.class, required = false),
					@Element(name = "repeater", type = RepeaterAction.class, required = false),
					@Element(name = "terminate", type = TerminateAction.class, required = false),
					@Element(name = "row", type = RowAction.class, required = false),
					@Element(name = "assignment", type = AssignmentAction.class, required = false),
					@Element(name = "loop", type = LoopAction.class, required = false),
					@Element(name = "sort", type = SortAction.class, required = false),
					@Element(name = "lookup", type = SearchTableAction.class, required = false), 
					@Element(name = "Break", type = BreakAction.class, required = false),
					@Element(name = "spr", type = ProcessAction.class, required = false),
					@Element(name = "fdbCreate", type = FDbCreateAction.class, required = false),
					@Element(name = "fdbUpdate", type = FDbUpdateAction.class, required = false),
					@Element(name = "fdbOfflineList", type = SyncAction.class, required = false),
					@Element(name = "fdbBulkData", type = BulkAction.class, required = false),
					@Element(name = "fdbList", type = FDbListAction.class, required = false),
					@Element(name = "fdbDelete", type = FDbDeleteAction.class, required = false),
					@Element(name = "bosService", type = BOSAction.class, required = false),
					@Element(name = "rsList", type = RestServiceAction.class, required = false),
					@Element(name = "btlist", type = BluetoothDevicesAction.class, required = false),
					@Element(name = "btconnect", type = BluetoothConnectionAction.class, required = false),
					@Element(name = "btdisconnect", type = BluetoothDisconnectAction.class, required = false),
					@Element(name = "btlistener", type = BluetoothListenerAction.class, required = false),
					@Element(name = "btpair", type = BluetoothPairAction.class, required = false),
					@Element(name = "btunpair", type = BluetoothUnPairAction.class, required = false),
					@Element(name = "btcom", type = BluetoothCommandAction.class, required = false),
					@Element(name = "downloadFile", type = FileDownloadAction.class, required = false)
	})
	private Action action;

	/**
	 * Null when the child element held none of the listed actions.
	 */
	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}
	
}
