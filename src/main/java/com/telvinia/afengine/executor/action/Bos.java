/*
 * Holds one process definition as read by Simple XML from a bos element: an optional name and
 * version, at most one root action chosen by its element name, the input, local, output and env
 * parameter blocks, and paging and date-format attributes. Other fields have no XML mapping and
 * are filled by callers at run time: the app key, login name, sub-processes, source-system XML and
 * two flags. BosExecutor.execute reads these through the getters, copies them into its Context and
 * then runs getNode(), so the setters must be called before that run. The two XML-string setters
 * parse their input into maps that replace any earlier ones.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.afengine.executor.properties.EnvironmentParameter;
import com.telvinia.afengine.executor.properties.InputParameter;
import com.telvinia.afengine.executor.properties.LocalParameter;
import com.telvinia.afengine.executor.properties.OutputParameter;
import com.telvinia.afengine.executor.properties.SourceSystem;
import com.telvinia.afengine.utils.XmlUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Root(name = "bos")
public class Bos implements Serializable{
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String version;
	/**
	 * The element name selects the Action subclass to build; Child lists the same 26 names, so any
	 * action kind can be the root or a child.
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
	@Element(name = "fdbList", type = FDbListAction.class, required = false),
	@Element(name = "fdbCreate", type = FDbCreateAction.class, required = false),
	@Element(name = "fdbDelete", type = FDbDeleteAction.class, required = false),
	@Element(name = "fdbUpdate", type = FDbUpdateAction.class, required = false),
	@Element(name = "spr", type = ProcessAction.class, required = false),
	@Element(name = "fdbOfflineList", type = SyncAction.class, required = false),
	@Element(name = "fdbBulkData", type = BulkAction.class, required = false),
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
	private Action node;
	
	@Element(required = false)
	private InputParameter input;

	@Element(required = false)
	private LocalParameter local;
	
	@Element(required = false)
	private OutputParameter output;
	
	@Attribute(required = false)
	private String handle;
	
	/**
	 * Stays -1 when the attribute is absent; recordCount likewise defaults to 0.
	 */
	@Attribute(required = false)
	private int pageIndex = -1;

	@Attribute(required = false)
	private int recordCount = 0;
	
	/**
	 * Not mapped to XML; only set and read through its accessors.
	 */
	private String currentExecution = null;
	@Attribute(required = false)
	private String dateFormat;
	
	/**
	 * Filled by either setEnvironment overload; the executor passes it to the context as is.
	 */
	@Attribute (required = false)
	private Map<String, String> environment;
	
	private String appkey;
	
	/**
	 * Sub-process definitions, handed unchanged to the context as its sub-process list by
	 * BosExecutor.
	 */
	private ArrayList<Bos> sp;
	@Element(required = false)
	private EnvironmentParameter env;
	/**
	 * These fields have no XML mapping; systems stays null until setSystemsXML is called.
	 */
	private String loginName;
	private String systemsXML;
	private HashMap<String, SourceSystem> systems = null;
	private boolean updateVersion;
	private boolean hasPreference;
	
	
	public void setCurrentExecution( String currentExecution ) {
		this.currentExecution = currentExecution;
	}
	
	public String getCurrentExecution( ) {
		return this.currentExecution;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		System.out.println("Name:" + name);
		this.name = name;
	}

	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public InputParameter getInput() {
		return input;
	}
	
	public void setInput(InputParameter input) {
		this.input = input;
	}

	public OutputParameter getOutput() {
		return output;
	}

	public void setOutput(OutputParameter output) {
		this.output = output;
	}

	public Action getNode(){
		return node;
	}
	
	public void setNode(Action node){
		
		this.node = node;
	}

	public LocalParameter getLocal() {
		return local;
	}

	public void setLocal(LocalParameter local) {
		this.local = local;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public Map<String, String> getEnvironment() {
		return environment;
	}

	/**
	 * Replaces the map with one entry per variable element, from the text of its first name and
	 * first value descendants in document order. For example, a variable with name A and value 1
	 * gives A=1, and a later variable named A overwrites it. A variable without a name or value
	 * element makes item(0) null and throws NullPointerException, leaving the map partly filled.
	 */
	public void setEnvironment(String systemParams) throws Exception {
		environment = new HashMap<String, String>();
		Document doc = XmlUtilities.createDocument(systemParams);
		NodeList systemsVariables = XmlUtilities.getElements(doc, "variable");
		for (int i = 0; i < systemsVariables.getLength(); i++) {
			org.w3c.dom.Element systemVariableEle = (org.w3c.dom.Element) systemsVariables.item(i);
			String key = systemVariableEle.getElementsByTagName("name")
					.item(0).getTextContent();
			String value = systemVariableEle.getElementsByTagName("value")
					.item(0).getTextContent();
			environment.put(key, value);
		}
	}
	
	public ArrayList<Bos> getSp() {
		return sp;
	}
	
	public void setSp(ArrayList<Bos> sp) {
		this.sp = sp;
	}


	/**
	 * Stores the given map itself, without parsing.
	 */
	public void setEnvironment(Map<String, String> environment) {
		this.environment = environment;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}
	public EnvironmentParameter getEnv() {
		return env;
	}

	public void setEnv(EnvironmentParameter env) {
		this.env = env;
	}
	
	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getSystemsXML() {
		return systemsXML;
	}

	/**
	 * Stores the raw XML first, then parses it; a parse failure is printed and not rethrown, so
	 * systemsXML is set while systems may be empty or hold only the systems read before the
	 * failure.
	 */
	public void setSystemsXML(String systemsXML) {
		this.systemsXML = systemsXML;
		try {
			setSystems(systemsXML);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one SourceSystem per system element, keyed by its name, so a later system with the
	 * same name replaces an earlier one. name and password must exist, or item(0) is null and a
	 * NullPointerException ends the parse; domain, type, resturi and method are copied only when
	 * present, with domain going into the remote field.
	 */
	private void setSystems(String systsXml) throws Exception {
		systems = new HashMap<String, SourceSystem>();
		Document doc = XmlUtilities.createDocument(systsXml);
		NodeList systemsVariables = XmlUtilities.getElements(doc, "system");
		for (int i = 0; i < systemsVariables.getLength(); i++) {
			SourceSystem sourceSystem = new SourceSystem();
			org.w3c.dom.Element systemEle = (org.w3c.dom.Element) systemsVariables.item(i);
			
			sourceSystem.setName(systemEle
					.getElementsByTagName("name").item(0).getTextContent());
			sourceSystem.setPassword(systemEle
					.getElementsByTagName("password").item(0).getTextContent());
			if(systemEle.getElementsByTagName("domain").item(0)!=null)
			{
				sourceSystem.setRemote(systemEle
					.getElementsByTagName("domain").item(0).getTextContent());
			}
			if(systemEle.getElementsByTagName("type").item(0)!=null){
				sourceSystem.setType(systemEle
					.getElementsByTagName("type").item(0).getTextContent());
			}
			if(systemEle.getElementsByTagName("resturi").item(0)!=null){
				sourceSystem.setResturi(systemEle
					.getElementsByTagName("resturi").item(0).getTextContent());
			}
			if(systemEle.getElementsByTagName("method").item(0)!=null){
				sourceSystem.setMethod(systemEle
					.getElementsByTagName("method").item(0).getTextContent());
			}
			systems.put(sourceSystem.getName(), sourceSystem);
		}
	}

	/**
	 * Null before setSystemsXML, otherwise the map built by its most recent call.
	 */
	public HashMap<String, SourceSystem> getSystems() {
		return systems;
	}

	public boolean isUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(boolean updateVersion) {
		this.updateVersion = updateVersion;
	}

	public boolean isHasPreference() {
		return hasPreference;
	}

	public void setHasPreference(boolean hasPreference) {
		this.hasPreference = hasPreference;
	}

	
}
