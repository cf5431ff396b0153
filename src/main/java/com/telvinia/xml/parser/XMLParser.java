/*
 * Turns a BOS XML string into a Bos object tree in one forward pass of an XmlPullParser. The
 * parser keeps the slash-joined path of open tags in treePath and uses it as the key of two maps:
 * action objects by the path of their own tag, and Child wrappers by the path of their child tag.
 * Start tags create objects and text is held until the end tag. End tags store that text and
 * attach each finished object to its parent, which is the enclosing action or child when one is
 * open and otherwise the Bos itself. Input, output, local and env blocks first gather their fields
 * and tables into a Parameter object, which is attached when the block ends.
 */
package com.telvinia.xml.parser;

import android.util.Xml;

import com.telvinia.afengine.executor.action.Action;
import com.telvinia.afengine.executor.action.AssignmentAction;
import com.telvinia.afengine.executor.action.Bos;
import com.telvinia.afengine.executor.action.BreakAction;
import com.telvinia.afengine.executor.action.BulkAction;
import com.telvinia.afengine.executor.action.Child;
import com.telvinia.afengine.executor.action.ConditionAction;
import com.telvinia.afengine.executor.action.FDbCreateAction;
import com.telvinia.afengine.executor.action.FDbDeleteAction;
import com.telvinia.afengine.executor.action.FDbListAction;
import com.telvinia.afengine.executor.action.FDbUpdateAction;
import com.telvinia.afengine.executor.action.LoopAction;
import com.telvinia.afengine.executor.action.ProcessAction;
import com.telvinia.afengine.executor.action.RepeaterAction;
import com.telvinia.afengine.executor.action.RowAction;
import com.telvinia.afengine.executor.action.SearchTableAction;
import com.telvinia.afengine.executor.action.SortAction;
import com.telvinia.afengine.executor.action.SyncAction;
import com.telvinia.afengine.executor.action.TerminateAction;
import com.telvinia.afengine.executor.properties.EnvironmentParameter;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.InputParameter;
import com.telvinia.afengine.executor.properties.LocalParameter;
import com.telvinia.afengine.executor.properties.OutputParameter;
import com.telvinia.afengine.executor.properties.Parameter;
import com.telvinia.afengine.executor.properties.Table;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XMLParser {
    /**
     * Maps a tag name, matched case-sensitively, to a prototype action whose class is instantiated
     * afresh for each matching tag. A tag with no entry here and no branch of its own creates no
     * object. Because this map is static, every parser instance shares it.
     */
    private static HashMap<String, Action> actions = new HashMap<String, Action>();

    static {
        actions.put("condition", new ConditionAction());
        actions.put("repeater", new RepeaterAction());
        actions.put("terminate", new TerminateAction());
        actions.put("row", new RowAction());
        actions.put("assignment", new AssignmentAction());
        actions.put("loop", new LoopAction());
        actions.put("sort", new SortAction());
        actions.put("Break", new BreakAction());
        actions.put("lookup", new SearchTableAction());
        actions.put("spr", new ProcessAction());
        actions.put("fdbCreate", new FDbCreateAction());
        actions.put("fdbList", new FDbListAction());
        actions.put("fdbUpdate", new FDbUpdateAction());
        actions.put("fdbDelete", new FDbDeleteAction());
        actions.put("fdbOfflineList", new SyncAction());
        actions.put("fdbBulkData", new BulkAction());
    }

    /**
     * bos and treePath are instance state that parse reads and writes throughout a call, so one
     * instance must not run two parses at once. After a balanced document treePath is empty again,
     * since each end tag removes the segment its start tag added.
     */
    private Bos bos = null;
    private String treePath = "";

    /**
     * Returns the parsed Bos, or null when anything throws, such as malformed XML or an action
     * class that cannot be instantiated. Parsing stops at the bos end tag, so any content after it
     * is ignored.
     */
    public Bos parse(String purebosstring) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // The string is encoded as UTF-8 bytes, and the null encoding lets the pull parser
            // determine the encoding from the stream itself.
            parser.setInput(new ByteArrayInputStream(purebosstring.getBytes("UTF-8")), null);
            int eventType = parser.getEventType();
            bos = new Bos();
            HashMap<String, Action> actionmap = new HashMap<String, Action>();
            HashMap<String, Child> childsmap = new HashMap<String, Child>();
            Parameter parameterObj = null;
            List<Field> fields = null;
            List<Table> tables = null;
            List<Field> tfields = null;
            Field field = null;
            Table table = null;
            String tagName = null;
            String text = null;
            boolean isStop = false;
            boolean isTable = false;
            boolean isField = false;
            // Stops at the end of the document or just after the bos end tag has been handled;
            // isStop is checked only after parser.next() has advanced once more.
            while (eventType != XmlPullParser.END_DOCUMENT && isStop == false) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        tagName = parser.getName();
                        // An empty element has no TEXT event, so it must not take the last text.
                        text = null;
                        // For <bos><loop> this gives a treePath of /bos/loop, and path, the
                        // parent, is /bos.
                        treePath = treePath + "/" + tagName;
                        String path = treePath.substring(0, treePath.lastIndexOf("/"));
                        if (tagName.equalsIgnoreCase("bos")) {
                        } else if (tagName.equalsIgnoreCase("input")) {
                            // Each of these four blocks starts a fresh Parameter with empty field
                            // and table lists, which the matching end tag hands to its owner.
                            parameterObj = new InputParameter();
                            fields = new ArrayList<Field>();
                            tables = new ArrayList<Table>();
                        } else if (tagName.equalsIgnoreCase("output")) {
                            parameterObj = new OutputParameter();
                            fields = new ArrayList<Field>();
                            tables = new ArrayList<Table>();
                        } else if (tagName.equalsIgnoreCase("local")) {
                            parameterObj = new LocalParameter();
                            fields = new ArrayList<Field>();
                            tables = new ArrayList<Table>();
                        } else if (tagName.equalsIgnoreCase("env")) {
                            parameterObj = new EnvironmentParameter();
                            fields = new ArrayList<Field>();
                            tables = new ArrayList<Table>();
                        } else if (tagName.equals("child")) {
                            // A child tag belongs to the action whose tag directly encloses it.
                            // The Child is registered under its own path so the action nested
                            // inside it can find it at its end tag. A child with no enclosing
                            // action is still registered but is added to no action's list.
                            Action parentNode = actionmap.get(path);
                            Child childNode = new Child();
                            childsmap.put(treePath, childNode);
                            if (parentNode != null) {
                                parentNode.getChilds().add(childNode);
                            }
                        } else if (tagName.equals("field")) {
                            // isField stays set until the field end tag, so name tags seen in the
                            // meantime go to this field rather than to a table or an action.
                            field = new Field();
                            isField = true;
                        } else if (tagName.equals("isCommented")) {
                            // don't create any action object
                        } else if (tagName.equals("table")) {
                            // Fields inside a table go to tfields instead of the block's own field
                            // list until the table end tag clears isTable.
                            table = new Table();
                            tfields = new ArrayList<Field>();
                            isTable = true;
                        } else {
                            Action action = XMLParser.actions.get(tagName);
                            // Instantiation needs a no-argument constructor that this class can
                            // call; if it throws, parse returns null.
                            if (action != null) {
                                // A new instance per tag; the map only gives the class.
                                action = action.getClass().getDeclaredConstructor().newInstance();
                                // Keyed by its own path, so a name or input tag inside it, whose
                                // parent path equals this key, can reach it, and so can its own
                                // end tag.
                                actionmap.put(treePath, action);
                                action.setChilds(new ArrayList<Child>());
                            }
                        }
                        break;
                    }

                    case XmlPullParser.TEXT: {
                        // Holds only the latest text event, so the end tag that follows reads the
                        // content of the innermost element just closed.
                        text = parser.getText();
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        tagName = parser.getName();
                        // path is the parent of the tag now closing; treePath still includes that
                        // tag until it is stripped at the end of this case.
                        String path = treePath.substring(0, treePath.lastIndexOf("/"));
                        // Objects are attached as their own end tags arrive, so the bos end tag
                        // only has to end the loop.
                        if (tagName.equalsIgnoreCase("bos")) {
                            isStop = true;
                        } else if (tagName.equalsIgnoreCase("input")) {
                            // An input or output block directly inside an action goes to that
                            // action; anywhere else, including directly under bos, it becomes the
                            // Bos input or output. For example, /bos/loop/input has the path
                            // /bos/loop, which finds the loop.
                            parameterObj.setFields(fields);
                            parameterObj.setTables(tables);
                            InputParameter inputParameter = (InputParameter) parameterObj;
                            Action parentNode = actionmap.get(path);
                            if (parentNode != null) {
                                parentNode.setInput(inputParameter);
                            } else {
                                bos.setInput(inputParameter);
                            }
                        } else if (tagName.equalsIgnoreCase("output")) {
                            parameterObj.setFields(fields);
                            parameterObj.setTables(tables);
                            OutputParameter outputParameter = (OutputParameter) parameterObj;
                            Action parentNode = actionmap.get(path);
                            if (parentNode != null) {
                                parentNode.setOutput(outputParameter);
                            } else {
                                bos.setOutput(outputParameter);
                            }
                        } else if (tagName.equalsIgnoreCase("local")) {
                            // Local and env blocks always go to the Bos, whatever encloses them.
                            parameterObj.setFields(fields);
                            parameterObj.setTables(tables);
                            bos.setLocal((LocalParameter) parameterObj);
                        } else if (tagName.equalsIgnoreCase("env")) {
                            parameterObj.setFields(fields);
                            parameterObj.setTables(tables);
                            bos.setEnv((EnvironmentParameter) parameterObj);
                        } else if (tagName.equals("field")) {
                            // The finished field goes into the table when one is open, and
                            // otherwise into the current block's list.
                            if (isTable == true) {
                                tfields.add(field);
                            } else {
                                fields.add(field);
                            }
                            isField = false;
                        } else if (tagName.equals("table")) {
                            // The cast relies on tfields being an ArrayList, which holds because
                            // the table start tag creates it as one.
                            table.setFields((ArrayList<Field>) tfields);
                            tables.add(table);
                            isTable = false;
                        } else if (tagName.equals("name")) {
                            // The action is keyed by its own path, the parent of this name.
                            Action node = actionmap.get(path);
                            // The order of checks decides the owner: a name inside a field goes to
                            // the field before the enclosing table, a table name comes before an
                            // action, and a name with none of these open names the Bos.
                            if (isField) {
                                field.setName(text);
                            } else if (isTable) {
                                table.setName(text);
                            } else if (node != null) {
                                node.setName(text);
                            } else {
                                bos.setName(text);
                            }
                        } else if (tagName.equals("version")) {
                            // Version, value, dataType and the sort flags are stored on the Bos or
                            // on the most recently started field without checking the enclosing
                            // tag.
                            bos.setVersion(text);
                        } else if (tagName.equals("value")) {
                            field.setValue(text);
                        } else if (tagName.equals("dataType")) {
                            field.setDataType(text);
                        } else if (tagName.equals("isAsc")) {
                            // parseBoolean yields true only for the text true in any letter case;
                            // any other text, or null from an empty element, gives false.
                            field.setAsc(Boolean.parseBoolean(text));
                        } else if (tagName.equals("isSortedCol")) {
                            field.setSortedCol(Boolean.parseBoolean(text));
                        } else if (tagName.equals("reference")) {
                            table.setReference(text);
                        } else if (tagName.equals("child") || tagName.equals("isCommented")) {
                            // don't create any action object
                        } else {
                            // Any other end tag is treated as a possible action end. An action
                            // found under this exact path goes into the Child that directly
                            // encloses it, or becomes the Bos root node when its parent is not a
                            // child tag. For /bos/condition/child/loop, the path
                            // /bos/condition/child finds the Child that was registered at its
                            // start tag.
                            Action node = actionmap.get(treePath);
                            if (node != null) {
                                Child childNode = childsmap.get(path);
                                if (childNode != null) {
                                    childNode.setAction(node);
                                } else {
                                    bos.setNode(node);
                                }
                            }
                        }
                        // Removing the closed path lets a later sibling with the same tag name
                        // reuse the key without picking up this finished object.
                        actionmap.remove(treePath);
                        // Drops the last segment: /bos/loop/name minus name and its slash, five
                        // characters in all, leaves /bos/loop.
                        treePath = treePath.substring(0, treePath.length() - tagName.length() - 1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A document that fails to parse gives no Bos, and the next parse starts at the root.
            treePath = "";
            return null;
        }
        return bos;
    }

}
