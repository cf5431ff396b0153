/*
 * Records the current execution in the request queue and state store, then halts the remaining
 * actions. addQueueandState adds this action's name to the visited actions and queues the
 * application args as a Create entry. It stores a State holding the new queue id, the visited
 * actions, the serialized action and context, and the block name. execute then looks up
 * af_request_queue by the id addQueueandState returns, prepares an FMRequest from the first row
 * found and sets the context's break flag.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.AFObject;
import com.telvinia.poapproval.MyApplication;
import com.telvinia.queue.QueueManager;
import com.telvinia.stateengine.State;
import com.telvinia.stateengine.StateManager;
import com.telvinia.sync.FMRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.simpleframework.xml.Root;

@Root(name = "spr", strict = false)
public class ProcessAction extends Action {
    @Override
    public void execute(Context context) throws Exception {
        String request_id = null;

        int queueId = addQueueandState(getName(), this, 0, context);
        request_id = String.valueOf(queueId);

        try {
            // Only JSON parsing errors are caught here; a failed lookup is logged and execution
            // still reaches the break below.
            String jsonStr = QueueManager.listQueue("select *from af_request_queue where id=?",
                    new String[]{request_id},
                    context.getAndroidContext());
            JSONArray jsonArr = new JSONArray(jsonStr);
            AFObject.log("Single Request to Sync:" + request_id);
            if (jsonArr.length() > 0) {
                if (jsonArr.length() > 0) {
                    FMRequest fmRequest = new FMRequest();
                    fmRequest.setContext(context.getAndroidContext());
                    fmRequest.setQueueObject(jsonArr.getJSONObject(0));
                }
            }

        } catch (JSONException ex1) {
            AFObject.log("request_id error:" + ex1.getMessage());
        }

        // Set on every path through the method; the other actions here check isBreak first and
        // return, so nothing after this one runs.
        context.setBreak(true);
    }

    /**
     * @param blockName
     *            The block name
     * @param ec
     *            The action
     * @param index
     *            The index
     * @param context
     *            The context
     * @return The integer value
     * @throws org.json.JSONException
     */
    private int addQueueandState(String blockName, Action ec, int index,
                                 Context context) throws JSONException {
        android.content.Context c = context.getAndroidContext();
        // Cached before getVisitedActions is read below, so the saved state includes this block.
        context.cacheVisitedActions(blockName);

        MyApplication ctx = (MyApplication) c.getApplicationContext();
        JSONArray args = ctx.getArgs();

        QueueManager.add(args, c, null, null, "Create");
        // Takes the id of the row just added, which relies on no other insert happening between
        // add and getLastInsertedId.
        int queueId = QueueManager.getLastInsertedId(c);
        State state = new State();
        state.setQueueId(queueId);
        state.setVisitedAction(context.getVisitedActions());
        state.serializeObjects(ec, context);
        state.setCurrentExecutionBlock(blockName);
        return StateManager.addState(state, c);
    }
}
