/*
 * Glue between the engine's parameter model and HTTP and Android APIs: maps and JSON objects
 * become name-value pairs, HttpParams or query strings; output values named by BOS fields are
 * copied into a result parameter's fields and tables; UUID arrays become text; and English UI text
 * is translated through tab-separated language files in the app's external files directory.
 * Translation takes two lookups: the English file maps text to a token, then the user's language
 * file maps that token to a translation.
 */
package com.telvinia.afengine.utils;

import android.content.SharedPreferences;
import android.os.ParcelUuid;

import com.telvinia.afengine.executor.action.Context;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.Parameter;
import com.telvinia.afengine.executor.properties.Table;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Utils {
	public static List<NameValuePair> construct(HashMap<String, String> params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Pair order follows HashMap iteration, which is unspecified.
		for (Iterator<String> iterator = params.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			list.add(new BasicNameValuePair(key, params.get(key)));
		}
		return list;
	}

	@SuppressWarnings("rawtypes")
	public static List<NameValuePair> construct(JSONObject json) throws Exception {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for(Iterator iterator = json.keys() ; iterator.hasNext();) {
            String key = (String)iterator.next();
            list.add(new BasicNameValuePair(key, json.getString(key)));
        }
        return list;
    }

	public static void load(HashMap<String, String> params, HttpParams httpParams) {

		for (Iterator<String> iterator = params.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			httpParams.setParameter(key, params.get(key));
		}
	}
	
	public static void readOutput(Context context, 
			                      VariableResolver resolver, 
			                      Parameter result,
			                      Parameter parameter) throws Exception {
		
		if(parameter.getFields()!=null){
			for (Field field : parameter.getFields()) {
				// Field names are dot-separated; only those whose first part contains BOS are
				// read, and the last dollar-separated piece of the second part names the object in
				// result, e.g. BOS.Output$Name looks up Name. A BOS name without a dot throws.
				String actualValues[] = field.getName().split(Constants.PARAMETER_SEPERATOR);
				if (actualValues[0].contains(Constants.BOS)) {
					String[] var = actualValues[1].split(Constants.FIELD_SEPERATOR);
					Object obj = result.getObject(var[var.length-1]); 
					if(obj != null){
						// The value source is resolver.getOutput(), looked up by the field's
						// actual name.
						readData(context,obj,resolver.getOutput(),field);
					}
				}
			}
		}
	}
	
	
	private static void readData(Context context, Object obj, Parameter output,
			Field field) throws Exception {
		// Only Field and Table objects are copied; anything else is ignored.
		if(obj instanceof Field){
			readField(context,obj,output,field);
		}
		if(obj instanceof Table){
			readTable(context,obj,output,field);
		}
	}
	
	private static void readTable(Context context, Object obj,
			                      Parameter output, Field field) throws Exception {
		
	    Table table = (Table) obj;
	    Table refer = output.getTable(field.getActualName());
		// Nothing happens unless both the result table and the same-named output table exist.
		if(table != null && refer != null) {
			table.load(refer);
		}
	}

	private static void readField(Context context, Object obj,
			Parameter output, Field field) {
		
		Field objField = (Field) obj;
		// Takes the actual value of the output entry with this field's actual name.
		objField.setActualValue(
	    		(output.getValue(field.getActualName()).getActualValue()));
			
	}

	@SuppressWarnings("rawtypes")
	public static String construct(JSONObject json, String url) throws Exception {
		
        for(Iterator iterator = json.keys() ; iterator.hasNext();) {
            String key = (String)iterator.next();
            // Each key is appended after an ampersand, so url should already hold a query part;
            // values are UTF-8 URL-encoded, keys are not.
            url+="&"+key+"="+URLEncoder.encode(json.getString(key),"UTF-8");;
        }
        return url;
	}

	public static String parse(ParcelUuid[] uuids) {
		// The leading space and a comma after every UUID mean null or empty input gives a single
		// space and two UUIDs give ' a,b,'.
		StringBuffer strUuids = new StringBuffer(" ");
		if (uuids != null) {
			for (ParcelUuid uuid : uuids) {
				if (uuid.getUuid() != null) {
					strUuids.append(uuid.getUuid().toString());
					strUuids.append(",");
				}
			}
		}
		return strUuids.toString();
	}
	
	public static String getLanguageToken(android.content.Context context,String eng)  {
		String Language = null;
		File file = context.getApplicationContext().getExternalFilesDir(null);
		String path = file.getAbsolutePath();
		
		SharedPreferences settings = context.getSharedPreferences("AF", 0);			
		// The language code comes from the AF preferences, defaulting to admin, and picks the file
		// Language_<code>.txt beside Language_en.txt.
		String lang = settings.getString("USERLANGUAGE", "admin");
		String lang_eng = path +"/appContents/Language_en.txt" ;
		String Token = Utils.getToken(lang_eng, eng);
		
		if(Token != null){
			String Language_path = path+"/appContents/Language_"+ lang +".txt";
			
			Language = getLanguage(Language_path,Token);
			}
			// No English token gives an empty string; otherwise the result is the translation, or
			// null when the language file lacks the token.
			return Token != null ? Language : "";
		}
	
	private static String getLanguage(String file_path, String token) {
		File file = new File(file_path);  
        StringBuilder text = new StringBuilder();  
        BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e1) {
			// A missing file gives null, which the caller treats as no translation.
			return null;
		}  
        String line;  
        try {
			while ((line = br.readLine()) != null) {  
			    text.append(line);  
			    text.append(System.getProperty("line.separator"));  
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
         finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}  

        String input = text.toString();
        
        String[] sentences_Array = input.split("\\n");
        for (String sentence: sentences_Array) {
        	String[] words_Array = sentence.split("\\t");
        	// Columns are tab-separated, token first and text second; the first exact,
        	// case-sensitive token match wins.
        	if(words_Array[0].equals(token)){
        		return words_Array[1];
        	}
        }
		return null;
	}
	
	private static String getToken(String file_path, String eng) {
		File file = new File(file_path);  
        StringBuilder text = new StringBuilder();  
        BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e1) {
			return null;
		}  
        String line;  
        try {
			while ((line = br.readLine()) != null) {  
			    text.append(line);  
			    text.append(System.getProperty("line.separator"));  
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
         finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}  

        String input = text.toString();
        
        // The reverse of getLanguage: the second column is compared with the English text and the
        // first column, the token, is returned.
        String[] language_Array = input.split("\\n");
        for (String Language: language_Array) {
        	String[] language_word_Array = Language.split("\\t");
        	// Matches English text ignoring case. A line without a tab is skipped.
        	if(language_word_Array.length > 1 && language_word_Array[1].equalsIgnoreCase(eng)){
        		return language_word_Array[0];
        	}
        }
		return null;
	}
		
}
