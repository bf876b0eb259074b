/*
 * Cordova plugin that maps each action name from JavaScript to one DBAdapter request and reports
 * the outcome through the callback. Each execute call builds a new DBAdapter, which opens or
 * creates the database, runs the matching request, then closes the writable handle. Request
 * failures reach JavaScript as error callbacks carrying the exception message, and an unrecognised
 * action returns false.
 */
package org.apache.cordova.DatabaseInterface;

import android.database.sqlite.SQLiteDatabase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class DatabaseInterface extends CordovaPlugin {
	private static final String ACTION_SELECT = "select";
	private static final String ACTION_SYNC = "sync";
	private static final String ACTION_INSERT = "insert";
	private static final String ACTION_DELETE = "delete";
	private static final String ACTION_UPDATE = "update";
	private static final String ACTION_EXEC = "execute";
	private static final String ACTION_STOREDBTOKEN = "storeDBToken";
	/**
	 * Static client key set by storeDatabaseToken and passed to select, sync, update and delete.
	 */
	public static String databaseClientKey = "";
	private DBAdapter adapterObj;
	SQLiteDatabase db;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		boolean ret = true;
		// A new adapter per call, though the database handle inside it is static and shared across
		// calls.
		adapterObj = new DBAdapter(cordova.getActivity()
				.getApplicationContext());
		db = adapterObj.getWritableDatabase();
		if (action.equals(ACTION_SELECT))
			select(adapterObj, args, callbackContext);
		else if (action.equals(ACTION_SYNC))
			syncTable(adapterObj, args, callbackContext);
		else if (action.equals(ACTION_INSERT))
			insert(adapterObj, args, callbackContext);
		else if (action.equals(ACTION_UPDATE))
			update(adapterObj, args, callbackContext);
		else if (action.equals(ACTION_DELETE))
			delete(adapterObj, args, callbackContext);
		else if (action.equals(ACTION_STOREDBTOKEN))
			storeDBToken(adapterObj, args, callbackContext);
		else
			ret = false;

		// Runs after the callback has been sent; adapterObj.close() itself does nothing.
		db.close();
		adapterObj.close();

		// false tells Cordova the action was not recognised.
		return ret;
	}

	private void select(DBAdapter adapterObj, JSONArray args,
			CallbackContext callbackContext) {
		try {
			// Rows return as a JSON array of objects; selectFromDB catches its own errors, so a
			// failed query reports success with whatever rows were read.
			callbackContext
					.success(adapterObj.selectFromDB(args, databaseClientKey));
		} catch (Exception e) {

			callbackContext.error(e.getMessage());
		}
	}

	private void insert(DBAdapter adapterObj, JSONArray args,
			CallbackContext callbackContext) {
		try {
			adapterObj.insertIntoDB(args);
			callbackContext.success();
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	private void syncTable(DBAdapter adapterObj, JSONArray args,
			CallbackContext callbackContext) {
		try {
			adapterObj.syncTableRecords(args, databaseClientKey);
			callbackContext.success();
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	private void update(DBAdapter adapterObj, JSONArray args,
			CallbackContext callbackContext) {
		try {
			adapterObj.updateIntoDB(args, databaseClientKey);
			callbackContext.success();
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	private void delete(DBAdapter adapterObj, JSONArray args,
			CallbackContext callbackContext) {
		try {
			adapterObj.deleteFromDB(args, databaseClientKey);
			callbackContext.success();
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	private void storeDBToken(DBAdapter adapterObj, JSONArray args,
			CallbackContext callbackContext) {
		try {

			adapterObj.storeDatabaseToken(args);
			// Sends a fixed message, since storeDatabaseToken handles its own JSON errors.
			callbackContext.success("Database token of client recieved successfully.");
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}
}
