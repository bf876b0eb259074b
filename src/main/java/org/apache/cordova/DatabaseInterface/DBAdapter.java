/*
 * Opens a prebuilt SQLite database, copying it from the app's bundled assets when the file is
 * absent, and serves JSON-described select, insert, update, delete and table-sync requests against
 * it. Every request method works on the static myDB handle, which the constructor opens or
 * createdatabase fills, so a DBAdapter must be constructed before any request method runs.
 * Requests arrive as positional JSONArrays, and a single "column=value" where clause is rewritten
 * to "column=?" with the value bound as an argument. A key is read from and written to the default
 * shared preferences, and close() is overridden to do nothing.
 */
package org.apache.cordova.DatabaseInterface;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.cordova.iSOSUtils.CommonUtilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter extends SQLiteOpenHelper{
	/**
	 * Static, so every DBAdapter instance shares one handle; openDataBase reuses it while it is
	 * still open.
	 */
	private static SQLiteDatabase myDB;
	/**
	 * Fixed databases directory; checkdatabase, copyDataBase and openDataBase each join it with
	 * the name and extension to get the file path.
	 */
	@SuppressLint("SdCardPath") private static String DB_PATH = "/data/data/com.ixvovia.iSOSAndroid/databases/"; 
	private static final String DATABASE_NAME = "ISOS_DB_3.0";
	private static final String DB_EXTENSION=".db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Reassigned by every insertRow call and closed after its single insert.
	 */
	private SQLiteStatement insertStmt;
	private final Context myContext;
	
	// constructor to create handler object
	
	public DBAdapter(Context context) { 
		// The helper's file name is the name plus ".db" at version 1, so onUpgrade runs only if
		// the version is raised.
		super(context, DATABASE_NAME+DB_EXTENSION, null, DATABASE_VERSION);
		
		this.myContext = context;
		// Chooses between opening the existing file read-write and creating it from the bundled
		// asset.
		boolean dbexist = checkdatabase();
		if(dbexist) {
			openDataBase();
		}
		else {
			try {
				this.createdatabase();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
		
	@Override
	public void onCreate(SQLiteDatabase db) {
		// nothing to do here. Just copy the database from assets in open state
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// onCreate is empty, so an upgrade changes no schema.
		onCreate(db);
	}
	
	/**
	 * getReadableDatabase runs before the copy so the helper first creates an empty database file,
	 * which copyDataBase then overwrites with the asset's bytes; a copy failure becomes an
	 * unchecked Error.
	 */
	public void createdatabase() throws IOException {
		boolean dbexist = checkdatabase();
		myDB = this.getReadableDatabase();
		if (dbexist) {
			// do nothing - database is already there
		}
		else {
			this.getReadableDatabase();
			try {
				copyDataBase();
			}
			catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}
	
	/**
	 * Only tests that the file exists at the fixed path without opening it, so a zero-length file
	 * still counts as present.
	 */
	private boolean checkdatabase() {
	    boolean checkdb = false;
	    try {
	        String myPath = DB_PATH + DATABASE_NAME + DB_EXTENSION;
	        File dbfile = new File(myPath);
	        checkdb = dbfile.exists();
	    }
	    catch(SQLiteException e){
	    	e.printStackTrace();
	    } 
	    return checkdb;
	}
	
	/**
	 * Copies the asset under www/ named DATABASE_NAME, without the extension, in 1024-byte chunks
	 * until read returns -1.
	 */
	private void copyDataBase() throws IOException {
	 // Open your local db as the input stream 
	    InputStream myInput = myContext.getAssets().open("www/"+DATABASE_NAME); 
	 // Path to the just created empty db 
	    String outFileName = DB_PATH + DATABASE_NAME+DB_EXTENSION; 
	 // Open the empty db as the output stream 
	    OutputStream myOutput = new FileOutputStream(outFileName); 
	 // transfer bytes from the inputfile to the outputfile 
	    byte[] buffer = new byte[1024]; 
	    int length;
	    while ((length = myInput.read(buffer)) > 0) {
	    	myOutput.write(buffer, 0, length);
	    }
	 // Close the streams
	    myOutput.flush(); 
	    myOutput.close(); 
	    myInput.close();
	}
	
	public SQLiteDatabase openDataBase() throws SQLException {  
	//Open the database  
	    String myPath = DB_PATH + DATABASE_NAME+DB_EXTENSION;  
	    try { 
	    	// Opens read-write only when there is no handle or it was closed; an open failure is
	    	// printed and the previous handle, possibly null, is returned.
	    	if(myDB == null || (!myDB.isOpen()))
	    		myDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
	    return myDB;
	}
		
	/**
	 * data is positional: 0 table, 1 columns, 2 where clause, 3 flags, 4 group by, 5 having, 6
	 * order by. Each row becomes a JSONObject of column name to text value, and any failure
	 * returns the rows gathered so far instead of throwing.
	 */
	public JSONArray selectFromDB(JSONArray data, String clientDBKey){ 
		getAuthPreferences(myContext, "dbAuthenticationKey");
		JSONArray returnData = new JSONArray();
		try {
			String table = data.getString(0);
			String selection = data.getString(2);
			String groupBy = data.getString(4);
			String having = data.getString(5);
			String orderBy = data.getString(6);
			String[] columns = getJSONArrayAsStrings(data.getJSONArray(1));
			String[] multipleConditionCheck = getJSONArrayAsStrings(data.getJSONArray(3));
			String selectionData = "";
			// An empty column list becomes null, which query treats as all columns.
			if(columns!=null && columns.length==0) columns = null;
			// Unless index 3 starts with "multiple", a clause containing "=" is parameterised: "id
			// = '42'" becomes "id=?" with argument 42 once quotes and spaces are stripped; with
			// "multiple" the clause runs as written.
			if(!selection.equalsIgnoreCase("") && (multipleConditionCheck==null || !(multipleConditionCheck.length>0 && multipleConditionCheck[0].trim().equalsIgnoreCase("multiple"))) && selection.contains("=")){
				String[] splitArray = selection.split("=");
				// A clause such as "id=" splits into one piece and is left unchanged.
				if(splitArray!=null && splitArray.length > 0 && splitArray.length > 1){
					selection = splitArray[0].trim()+"=?";
					selectionData=splitArray[1];
				}
			}
			selectionData = selectionData.replaceAll("'", "");
			selectionData =  selectionData.trim();
			String[] selectionArgs = {selectionData};
			// An empty value means no arguments are bound, so a clause without "=" runs as
			// written.
			if((selectionData!=null && selectionData.equalsIgnoreCase(""))){
				selectionArgs=null;
			}
			JSONObject row;
			Cursor results = myDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			if (results.moveToFirst()) {
				while (!results.isAfterLast()) {
					row = new JSONObject();
					// Every column is read with getString, so numbers come back as strings.
					for (int c = 0; c < results.getColumnCount(); c++){
						row.put(results.getColumnName(c), results.getString(c));
					}
					returnData.put(row);
					results.moveToNext();
				}
			}
			results.close();
		} catch (Exception e){
			e.printStackTrace();
		}
		return returnData;
	}
	
	/**
	 * data: 0 table, 1 columns, 2 array of value rows. All rows share one transaction; a row that
	 * fails is printed and skipped while the rest are still committed.
	 */
	public void insertIntoDB(JSONArray data) throws Exception{
		try{
			String table = data.getString(0);
			String[] columns = getJSONArrayAsStrings(data.getJSONArray(1));
			myDB.beginTransaction();
			JSONArray jsonMultiValueArray = data.getJSONArray(2);
			Object[] values;
			for(int j=0; j < jsonMultiValueArray.length(); j++) {
				try{
					JSONArray valueFromJson = jsonMultiValueArray.getJSONArray(j);
					values = getJSONArrayAsObject(valueFromJson);
					insertRow(table, columns, values);
				}catch(Exception e1) {
					e1.printStackTrace();
				}
			}
			myDB.setTransactionSuccessful();
			myDB.endTransaction();
			// close() is a no-op here, so the handle stays open for later requests.
			this.close();
		}catch (Exception e2) { 
			throw e2;
		}
	}
	
	/**
	 * Replaces a table's contents: deletes every row, then inserts each row of index 2 in one
	 * transaction, so a failing insert skips setTransactionSuccessful and endTransaction in
	 * finally rolls back the delete too.
	 */
	public void syncTableRecords(JSONArray data, String clientDBKey) throws Exception{
		try{
			String table = data.getString(0);
			// Read before index 1 is overwritten below.
			String[] columns = getJSONArrayAsStrings(data.getJSONArray(1));
			JSONArray jsonMultiValueArray; 
			Object[] values;
			myDB.beginTransaction();
			
			// replace the column list with "1" so that the delete clears every row
			data.put(1, "1");
			// deleteFromDB reads index 1 as the where clause; "1" has no "=", so it runs as WHERE
			// 1 with no arguments.
			deleteFromDB(data, clientDBKey);
			jsonMultiValueArray = data.getJSONArray(2);
			for(int j=0; j < jsonMultiValueArray.length(); j++) {
				JSONArray valueFromJson = jsonMultiValueArray.getJSONArray(j);
				values = getJSONArrayAsObject(valueFromJson);
				insertRow(table, columns, values);
			}
			myDB.setTransactionSuccessful();
		}catch (Exception e2) {
			throw e2;
		}finally{
			myDB.endTransaction();
			this.close(); 
		}
	}
	
	@SuppressWarnings({ "deprecation", "resource" })
	public void insertRow(String tableName, String[] columns, Object[] values){
		String columnName="", 
				valueColumn="";
		if(columns!=null && columns.length>0){
			int i;
			for(i=0; i<columns.length; i++){
				// Brackets open before the first column and close after the last: columns {a,b}
				// give "(a,b)" and "(?,?)".
				if(i==0){
					columnName=columnName+"(";
					valueColumn=valueColumn+"(";
				}
				columnName=columnName+columns[i];
				valueColumn=valueColumn+"?";
				if(i!=columns.length-1){
					columnName=columnName+",";
					valueColumn=valueColumn+",";
				}else{
					columnName=columnName+")";
					valueColumn=valueColumn+")";
				}
			}
			
			String sql = "INSERT INTO "+tableName+columnName+" VALUES "+valueColumn;
			insertStmt = myDB.compileStatement(sql); 
			for(i=0; i< values.length; i++){
				if(values[i] instanceof Boolean){
					insertStmt.bindLong(i+1, (Boolean)values[i] ? 1 : 0);
				}else if(values[i] instanceof Long){
					insertStmt.bindLong(i+1, (Long)values[i]);
				}else if(values[i] instanceof Integer){
					insertStmt.bindLong(i+1, (Integer)values[i]);
				}else{
					insertStmt.bindString(i+1, values[i].toString());
				}
			}
			insertStmt.executeInsert();
			insertStmt.close();
		}
	}
	
	/**
	 * data: 0 table, 1 columns, 2 values, 3 where clause. Values pair with columns by index and
	 * are stored as strings; the clause is parameterised as in selectFromDB, so "id='7'" becomes
	 * "id=?" with argument 7. Nothing runs when the column list is empty.
	 */
	public void updateIntoDB(JSONArray data, String clientDBKey) throws Exception{
		
		getAuthPreferences(myContext, "dbAuthenticationKey");
		JSONArray selectionArgs;
		String table;
		String selection;
		ContentValues contentValues = new ContentValues();
		try{
			table = data.getString(0);
			String[] columns = getJSONArrayAsStrings(data.getJSONArray(1));
			String[] values  = getJSONArrayAsStrings(data.getJSONArray(2));
			selection = data.getString(3); 
			String selArgs = "";
			if(columns!=null && columns.length>0){
				
				for(int i=0; i<columns.length; i++){
					contentValues.put(columns[i],  values[i]);
				}
				if(!selection.equalsIgnoreCase("") && selection.contains("=")){
					String[] splitArray = selection.split("=");
					if(splitArray!=null && splitArray.length > 0){
						selection = splitArray[0].trim()+"=?";
						selArgs   = splitArray[1]; 
					}
				}	
				selArgs = selArgs.replaceAll("'", "");
				selArgs = selArgs.trim();
				selectionArgs = new JSONArray();
				selectionArgs.put(selArgs); 
				String[] whereArgs = getJSONArrayAsStrings(selectionArgs); 
				myDB.update(table, contentValues, selection, whereArgs);
			}
		}catch (Exception e2) {
			throw e2;
		}
	}
	
	/**
	 * data: 0 table, 1 where clause. An empty clause deletes nothing, a clause with "=" is
	 * parameterised, and one without runs as written; errors are printed, not thrown, so callers
	 * see no failure.
	 */
	public void deleteFromDB(JSONArray data, String clientDBKey){
		
		getAuthPreferences(myContext, "dbAuthenticationKey");
		JSONArray selectionArgs ;
		try{
			String table = data.getString(0);
			String selection = data.getString(1);
			 String selData = "";
			if(selection!=null && !selection.equalsIgnoreCase("")){
				if(!selection.equalsIgnoreCase("") && selection.contains("=")){
					String[] splitArray = selection.split("=");
					if(splitArray!=null && splitArray.length > 0){
						selection = splitArray[0].trim()+"=?";
						selData   = splitArray[1]; 
					}
				}	
				selData = selData.replace("'", "");
				selData = selData.trim();
				selectionArgs = new JSONArray();
					selectionArgs.put(selData);
				String[] whereArgs = getJSONArrayAsStrings(selectionArgs);
				// An empty stripped value means the clause had no "=", so no arguments are bound.
				if(whereArgs!=null && whereArgs.length > 0 && (whereArgs[0].equalsIgnoreCase(""))){
					whereArgs = null;
				}
				myDB.delete(table, selection, whereArgs);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the three CREATE statements from CommonUtilities, then replaces the ContentType rows
	 * for AppMessage and Template with new rows carrying a fixed update timestamp.
	 */
	public void createInternationalizationTables(){
		ArrayList<String> createTableSQL = new ArrayList<String>();
		//Query to create table for AppMessage table
		createTableSQL.add(CommonUtilities.APPMESSAGE_CREATE_SQL);
		//Query to create table for Template table
		createTableSQL.add(CommonUtilities.TEMPLATE_CREATE_SQL);
		createTableSQL.add(CommonUtilities.HAMBURGER_CREATE_SQL);
		if(createTableSQL.size() > 0){
			for(int x=0;x<createTableSQL.size();x++){
				myDB.execSQL(createTableSQL.get(x));
			}
		}
		// Deleting first keeps a single row per content type when this runs again.
		myDB.delete("ContentType", "ContentType IN(?,?)", new String[]{"AppMessage","Template"});
		//Inserting update timestamp for AppMessage and Template table
		//Inserting AppMessage table into ContentType Table
		ContentValues contentValues = new ContentValues();
		contentValues.put("ContentType", "AppMessage");
		contentValues.put("UpdateDate", "2014-11-10 12:34:56.793");
		myDB.insert("ContentType", null, contentValues);
		//Inserting Template table into ContentType Table
		ContentValues contentValues1 = new ContentValues();
		contentValues1.put("ContentType", "Template");
		contentValues1.put("UpdateDate", "2014-11-10 12:34:56.793");
		myDB.insert("ContentType", null, contentValues1);
	}
	
	/**
	 * Sets the shared static client key from index 0; it is saved to preferences only when none is
	 * stored, so the first key received persists. If index 0 cannot be read, the previous key
	 * stays.
	 */
	public void storeDatabaseToken(JSONArray clientTokenArray){
		try{
			DatabaseInterface.databaseClientKey = clientTokenArray.getString(0);
		}catch(JSONException e){
			e.printStackTrace();
		}
		if(myContext!=null){
			if(TextUtils.isEmpty(getAuthPreferences(myContext, "dbAuthenticationKey")))
				setAuthPreferences(myContext, "dbAuthenticationKey", DatabaseInterface.databaseClientKey);
		}
	}
	
	/**
	 * Does nothing, so close() calls here and in the plugin leave the helper's databases open.
	 */
	@Override
	public synchronized void close(){}
	
	/**
	 * An empty array gives null rather than an empty array, which callers test for; a
	 * JSONException stops filling and leaves later entries null.
	 */
	public String[] getJSONArrayAsStrings(JSONArray myJsonArray){
		String strings[] ; 
		if( myJsonArray.length() ==0 ){
			strings = null;
		}else{
		    strings = new String[myJsonArray.length()];
		    try {
				for (int s = 0; s < strings.length; s++ ) {
				        strings[s] = myJsonArray.getString(s) ;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	   }
	   return strings;
	}
	
	/**
	 * Keeps each element's JSON type, such as Integer, Long, Boolean or String, which insertRow
	 * dispatches on; an empty array gives null.
	 */
	public Object[] getJSONArrayAsObject(JSONArray myJsonArray){
		Object objects[] ; 
		if( myJsonArray.length() ==0 ){
			objects = null;
		}else{
		    objects = new Object[myJsonArray.length()];
		    try {
				for (int s = 0; s < objects.length; s++ ) {
				        objects[s] = myJsonArray.get(s) ;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	   }
	   return objects;
	}
	
	private void setAuthPreferences(Context context, String name, String value){
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(name, value);
		prefsEditor.commit();
	}
	


	/**
	 * A missing or empty stored value returns "".
	 */
	private String getAuthPreferences(Context context, String key){
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String  auth_token = appSharedPrefs.getString(key, "");
		if(TextUtils.isEmpty(auth_token)){
			auth_token = "";
		}
			return auth_token;
	}
}
