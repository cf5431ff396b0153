/*
 * Stores a named grid of string rows in values, with the columns list giving each cell position
 * its name; the declared fields say which source columns to read. Rows come from row-text XML
 * (parseXML), a JSON result set, DOM elements, another Table or a map (addRow), and leave as JSON,
 * row-text XML or a reordered list after sort. The JSON, DOM and Table loaders name columns by
 * getName while reading by getActualName, and in their rows cell j belongs to field j, which sort
 * relies on. getColumns(tableName, ps) instead turns the fields into SQL select expressions.
 */
package com.telvinia.afengine.executor.properties;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.action.Context;
import com.telvinia.afengine.executor.sort.BooleanFieldAsc;
import com.telvinia.afengine.executor.sort.BooleanFieldDesc;
import com.telvinia.afengine.executor.sort.DoubleFieldAsc;
import com.telvinia.afengine.executor.sort.DoubleFieldDesc;
import com.telvinia.afengine.executor.sort.IntegerFieldAsc;
import com.telvinia.afengine.executor.sort.IntegerFieldDesc;
import com.telvinia.afengine.executor.sort.Sorter;
import com.telvinia.afengine.executor.sort.SorterField;
import com.telvinia.afengine.executor.sort.SorterRow;
import com.telvinia.afengine.executor.sort.StringFieldAsc;
import com.telvinia.afengine.executor.sort.StringFieldDesc;
import com.telvinia.afengine.utils.XmlUtilities;
import com.telvinia.dbapi.SurrogateSelect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Root
public class Table implements Serializable 
{

	/**
	 * Not mapped to XML, so it starts empty and is filled by whichever loader runs first. Its
	 * order must match the cells of every row.
	 */
	private List<String> columns = new ArrayList<String>();

	@Element(name = "name", required = false)
	private String name;

	@Element(name = "Expression", required = false)
	private String reference;

	@ElementList(inline = true, required = false)
	private ArrayList<Field> fields;

	/**
	 * One list per row, with cells positioned as in columns. Earlier rows can be shorter than
	 * columns after addRow appends new keys.
	 */
	private ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Field> getFields() {
		return fields;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setFields(ArrayList<Field> fields) {
		this.fields = fields;
	}

	/**
	 * Each <row> text holds "col=value" pairs, the format toXML writes. Column names are taken
	 * from the first row only. A pair is split at its first "=", so a value may be empty or hold
	 * "=", and a pair without "=" makes split("=", 2)[1] throw.
	 */
	public void parseXML(String parameters) throws Exception {
		Document doc = XmlUtilities.createDocument(parameters);
		NodeList nodes = XmlUtilities.getElements(doc, "row");

		for (int i = 0; i < nodes.getLength(); i++) {
			ArrayList<String> row = new ArrayList<String>();
			String data = nodes.item(i).getTextContent();
			// The pattern matches a backslash followed by "n", the two-character separator toXML
			// writes, not a newline.
			String[] values = data.split("\\\\n");
			for (int j = 0; j < values.length; j++) {
				row.add(j, values[j].split("=", 2)[1]);
				if (i == 0) {
					columns.add(j, values[j].split("=")[0]);
				}
			}
			this.values.add(row);
		}
	}

	/**
	 * Each JSON object becomes one row, read by each field's getActualName, and a missing key
	 * gives "". When the object has AF_IS_MODIFIED, its text is appended after the field cells as
	 * an extra last cell and column.
	 */
	public void load(JSONArray resultset) throws Exception {

		AFObject.log("Array det:" + resultset);
		JSONObject json = null;

		for (int i = 0; i < resultset.length(); i++) {
			ArrayList<String> rows = new ArrayList<String>();

			AFObject.log("this.fields:" + this.fields);
			for (int j = 0; j < this.fields.size(); j++) {
				String value = "";
				json = resultset.getJSONObject(i);
				String columnName = this.fields.get(j).getActualName();
				if (json.has(columnName)) {
					value = json.getString(columnName);
				}
				if (!this.columns.contains(this.fields.get(j).getName())) {
					this.columns.add(this.fields.get(j).getName());
				}
				rows.add(value);
			}
			if (json.has("AF_IS_MODIFIED")) {

				if (!this.columns.contains("AF_IS_MODIFIED"))
					this.columns.add("AF_IS_MODIFIED");
				String str = json.getString("AF_IS_MODIFIED");
				rows.add(str);

			}
			this.values.add(rows);
		}
	}

	/**
	 * Rows come from every element whose tag is the last "$" part of reference, so "s$order"
	 * selects order elements, and each field's getActualName names the child value to read.
	 * reference must be set.
	 */
	public void load(Document doc) throws Exception {
		System.err.println("Name :" + this.name + " reference:" + this.reference);
		String[] parts = this.reference.split("\\$");
		NodeList tables = XmlUtilities.getElements(doc, parts[parts.length - 1]);
		for (int i = 0; i < tables.getLength(); i++) {
			ArrayList<String> temp = new ArrayList<String>();
			org.w3c.dom.Element element = (org.w3c.dom.Element) tables.item(i);
			for (int j = 0; j < this.fields.size(); j++) {
				String columnName = this.fields.get(j).getActualName();
				System.err.println("Field :" + columnName);
				String value = XmlUtilities.getValue(element, columnName);
				if (!this.columns.contains(this.fields.get(j).getName())) {
					this.columns.add(this.fields.get(j).getName());
				}
				temp.add(value);
			}
			this.values.add(temp);
		}
	}

	public int size() {
		return values.size();
	}

	public ArrayList<String> getRow(int index) {
		return values.get(index);
	}

	/**
	 * Returns the first exact match, or -1 when the name is absent.
	 */
	public int getColumnIndex(String columnName) {
		int index = -1;
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equals(columnName)) {
				index = i;
				break;
			}
		}
		return index;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public List<String> getColumns() {
		if (this.columns.size() <= 0) {
			for (Field field : this.fields) {
				this.columns.add(field.getActualName().replace("#@", "."));
			}
		}
		return this.columns;
	}

	// Builds the SQL select expressions; primary and foreign key columns are wrapped as 'AF[[key:value]]AF'
	public List<String> getColumns(String tableName, SurrogateSelect ps)
			throws Exception {

		List<String> fieldsList = new ArrayList<String>();

		// All the work happens only while columns is empty, so a later call returns an empty list.
		// columns receives each name before the table prefix is added.
		if (this.columns.size() <= 0) {

			String pk = ps.getPrimaryKey(tableName);
			String FMpk = ps.getFMPrimaryKey(pk);
			ArrayList fkList = ps.getForeignKeysList(tableName);

			for (Field field : this.fields) {
				String column = field.getActualName().replace("#@", ".");
				String alias = "";
				this.columns.add(column);
				// An unqualified name is prefixed with the table name, and alias keeps the bare
				// name.
				if (column.indexOf(".") == -1) {
					alias = column;
					column = tableName + "." + column;
				}
				// Example: with tableName "orders", getFMPrimaryKey giving "code" and
				// getPrimaryKey giving "id", field "code" becomes
				// 'AF[['||orders.id||':'||IFNULL(orders.code,'')||']]AF' code, so a null code
				// still yields the key with an empty value.
				if (column.equalsIgnoreCase(tableName + "." + FMpk)) {
					String keyColumn = tableName + "." + pk;
					String valueColumn = tableName + "." + FMpk;
					column = "'AF[['||" + keyColumn + "||':'||IFNULL(" + valueColumn
							+ ",'')||']]AF' " + alias;
				} else if (fkList.size() > 0
						&& fkList.contains(tableName + ".AF_" + alias)) {
					// A column counts as a foreign key when fkList holds tableName plus ".AF_"
					// plus the bare name; the AF_ column supplies the key and the bare column
					// supplies the value.
					String keyColumn = tableName + ".AF_" + alias;
					String valueColumn = tableName + "." + alias;
					column = "'AF[['||" + keyColumn + "||':'||IFNULL(" + valueColumn
							+ ",'')||']]AF' " + alias;
				}

				fieldsList.add(column);
			}
		}
		return fieldsList;
	}

	public ArrayList<ArrayList<String>> getValues() {
		return values;
	}

	/**
	 * The first row takes the declared fields' names as its columns, in field order, as load does.
	 * Unknown keys are appended as new columns before the row is built, so rows added earlier stay
	 * shorter than columns. Keys missing from the map give null cells.
	 */
	public void addRow(
			HashMap<String, String> value) {
		// loadColumns runs only for the first row of an empty table, so it never replaces existing
		// columns.
		if (this.columns.isEmpty() && this.fields != null)
			this.loadColumns();
		ArrayList<String> row = new ArrayList<String>(this.columns.size());
		for (String key : value.keySet()) {
			if (!this.columns.contains(key))
				this.columns.add(key);
		}
		for (int i = 0; i < this.columns.size(); i++) {
			row.add(value.get(this.columns.get(i)));
		}

		this.values.add(row);
	}

	public JSONObject toJson(int start, int total) throws JSONException {

		// JSON Result
		JSONObject rootObject = new JSONObject();
		JSONArray rowArray = new JSONArray();

		// A negative start exports all rows; otherwise total caps the end index
		int t = this.values.size();
		// total is an end index, not a count: start 10 and total 20 over 50 rows exports rows 10
		// to 19, while start 5 with total 3 exports none.
		if (start >= 0) {
			if (total < t) {
				t = total;
			}
		} else {
			start = 0;
		}
		for (int i = start; i < t; i++) {
			ArrayList<String> row = this.values.get(i);
			JSONObject rowObject = new JSONObject();
			for (int j = 0; j < row.size(); j++) {
				// Keys come from columns by position, so a row with more cells than columns
				// throws. A null cell leaves its key out, since org.json's put with a null value
				// removes the key.
				rowObject.put(this.columns.get(j), row.get(j));
			}
			rowArray.put(rowObject);
		}

		rootObject.put("name", this.getName());
		rootObject.put("row", rowArray);

		return rootObject;
	}

	/**
	 * Returns the lookup cell of the first row whose key cell equals value, or null when none
	 * does. Both columns must exist, because an index of -1 makes row.get throw.
	 */
	public String findValue(String key, String value, String lookup) {
		String result = null;
		int k = this.getColumnIndex(key);
		int l = this.getColumnIndex(lookup);
		for (ArrayList<String> row : this.values) {
			if (row.get(k).equals(value)) {
				result = row.get(l);
				break;
			}
		}
		return result;
	}

	/**
	 * Each row becomes a SorterRow holding only the sort-flagged fields' keys plus its original
	 * index, and after sorting the rows are reordered by those indexes.
	 */
	public void sort(Context context) {
		Sorter sorter = new Sorter(this.values.size());
		this.setSortedFields(sorter);
		sorter.sort();
		this.populateSortedData(sorter);
	}

	private void setSortedFields(Sorter sorter) {
		for (int i = 0; i < this.values.size(); i++) {
			SorterRow row = new SorterRow(this.getSortingFieldsCount());
			row.setRowIndex(i);
			int j = 0;
			for (int k = 0; k < this.fields.size(); k++) {
				if (fields.get(k).isSortedCol()) {
					// Cell k is taken as field k's value, which holds for rows loaded through
					// fields. j counts only flagged fields, matching getSortingFieldsCount.
					row.put(j++, getField(fields.get(k), values.get(i).get(k)));
				}
			}
			sorter.add(row);
		}
	}

	private int getSortingFieldsCount() {
		int count = 0;
		for (int i = 0; i < this.fields.size(); i++) {
			if (fields.get(i).isSortedCol()) {
				count++;
			}
		}
		return count;
	}

	private void printSortedFields(Context context) {
		for (int i = 0; i < this.fields.size(); i++) {
			fields.get(i).isSortedCol();
		}
	}

	/**
	 * dataType must be set, and an unknown type returns null. "Number" uses Integer.parseInt, so
	 * "3.5" or "" throws, and "Boolean" reads anything but "true" in any case as false.
	 */
	private SorterField getField(Field field, String value) {
		if (field.getDataType().equals("String")) {
			if (field.isAsc())
				return new StringFieldAsc(value);
			else
				return new StringFieldDesc(value);
		} else if (field.getDataType().equals("Number")) {
			if (field.isAsc())
				return new IntegerFieldAsc(Integer.parseInt(value));
			else
				return new IntegerFieldDesc(Integer.parseInt(value));
		} else if (field.getDataType().equals("Decimal")) {
			if (field.isAsc())
				return new DoubleFieldAsc(Double.parseDouble(value));
			else
				return new DoubleFieldDesc(Double.parseDouble(value));
		} else if (field.getDataType().equals("Boolean")) {
			if (field.isAsc())
				return new BooleanFieldAsc(Boolean.parseBoolean(value));
			else
				return new BooleanFieldDesc(Boolean.parseBoolean(value));
		} else
			return null;
	}

	private void populateSortedData(Sorter sorter) {
		ArrayList<ArrayList<String>> newValues = new ArrayList<ArrayList<String>>();
		SorterRow[] rows = sorter.getRows();
		for (int i = 0; i < rows.length; i++) {
			// The same row lists are reused; only their order changes.
			newValues.add(this.values.get(rows[i].getRowIndex()));
		}

		this.values = newValues;
	}

	/**
	 * Maps each field's value-derived name to the last "$" part of its own name, skipping names
	 * without "$": name "in.t$cust" with value "x.t$id)" maps id to cust.
	 */
	public Map<String, String> columnsAsMap() {
		Map<String, String> result = new HashMap<String, String>();
		for (Field f : this.fields) {
			String[] parts = f.getName().split("\\$");
			if (parts.length > 1) {
				result.put(f.getActualName(), parts[parts.length - 1]);
			}
		}
		return result;
	}

	public void setValues(ArrayList<ArrayList<String>> values) {
		this.values = values;
	}

	/**
	 * Replaces columns with the fields' own names, the naming the loaders use.
	 */
	public void loadColumns() {
		List<String> columns = new ArrayList<String>();
		for (Field f : fields) {
			columns.add(f.getName());
		}
		this.columns = columns;
	}

	/**
	 * Writes the format parseXML reads: col=value pairs joined by a literal backslash followed by
	 * "n", with "&" and "<" in values escaped for XML.
	 */
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		int rows = this.values.size();
		sb.append("<table>");
		for (int i = 0; i < rows; i++) {
			ArrayList<String> row = this.values.get(i);
			sb.append("<row>");
			for (int j = 0; j < row.size(); j++) {
				// A null cell is written as the text "null", which parseXML reads back as that
				// string. Column names are written unescaped.
				sb.append(this.columns.get(j) + "=" + String.valueOf(row.get(j)).replace("&", "&amp;").replace("<", "&lt;"));
				if (j != row.size() - 1)
					sb.append("\\n");
			}
			sb.append("</row>");
		}
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Copies rows by column name: each field's getActualName is looked up in the source's
	 * getColumns, which may first fill that list from the source's fields, and an unmatched field
	 * gives "".
	 */
	public void load(Table table) throws Exception {
		List<String> columns = table.getColumns();
		for (int i = 0; i < table.getValues().size(); i++) {
			ArrayList<String> rows = new ArrayList<String>();

			for (int j = 0; j < this.fields.size(); j++) {
				String value = "";
				ArrayList<String> row = table.getValues().get(i);
				int k = columns.indexOf(this.fields.get(j).getActualName());
				if (k >= 0)
					value = row.get(k);
				if (!this.columns.contains(this.fields.get(j).getName())) {
					this.columns.add(this.fields.get(j).getName());
				}
				rows.add(value);
			}
			this.values.add(rows);
		}

	}

}
