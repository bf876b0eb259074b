/*
 * Downloads menu icon images, stores each as a PNG file in the DIR_PATH directory, records the
 * local path in the HamBurgerMenu database table, then returns that table to JavaScript. execute
 * handles downloadResources by passing the first argument, an array of row arrays whose columns
 * follow the ColumnNames order, to downloadImages. downloadImages counts the rows whose icon looks
 * like an image and starts one ImageDownloadTask per such row. The static counters
 * resourceRecordCount and resourceDownloadCount are shared across tasks, and the task whose
 * increment makes them equal sends the final table.
 */
package org.apache.cordova.ResourceProvider;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.DatabaseInterface.DBAdapter;
import org.apache.cordova.DatabaseInterface.DatabaseInterface;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class ResourceProvider extends CordovaPlugin {
    
    /**
     * Ordinals give column positions inside each resource row, e.g. MenuID is 0, MenuTitle is 1
     * and MenuIcon is 3.
     */
    private enum ColumnNames{
        MenuID,
        MenuTitle,
        ModuleName,
        MenuIcon,
        LocalImage
    };
    /**
     * Static, so the tasks' final reply goes to the callback of the latest downloadResources call.
     */
    private static CallbackContext resourceCallbackContext;
    @SuppressLint("SdCardPath") 
    private static String DIR_PATH = "/data/data/com.ixvovia.iSOSAndroid/files/";
    private File mDirectory;
    /**
     * Number of rows expected to be downloaded; set in downloadImages and compared against
     * resourceDownloadCount.
     */
    private static int resourceRecordCount;
    /**
     * Incremented once by each download attempt, whether or not it succeeded.
     */
    public static int resourceDownloadCount;
    private DBAdapter adapterObj;

    @Override
    public boolean execute(String action, JSONArray data,
            CallbackContext callbackContext) throws JSONException {
        
        // Reset on every action so the downloads of an earlier call do not carry over.
        resourceDownloadCount = 0;

        // A fresh adapter per call; the tasks use it for their updates and for the final select.
        adapterObj = new DBAdapter(cordova.getActivity().getApplicationContext());
        if (action.equals("downloadResources")) {

            resourceCallbackContext = callbackContext;

            // data.get(0) must be a JSONArray of row arrays, otherwise the cast throws
            // ClassCastException.
            downloadImages((JSONArray)data.get(0));
        }

        // Returns true for any action name, so Cordova never reports an unknown action from this
        // plugin.
        return true;
    }
    
    private void downloadImages(JSONArray resourceData) {
        mDirectory = new File(DIR_PATH);
        
        // Starts at the total row count and is lowered below for each non-image row.
        resourceRecordCount = resourceData.length();
        
        Log.d("ImageDownloader","Count:: "+resourceRecordCount);
        
        if (!mDirectory.exists()) {
            mDirectory.mkdirs();
        }

        // Only image entries are downloaded, so they alone are counted
        int i=0;
        for(i=0;i<resourceData.length();i++){
            try {
                String menuIcon = ((JSONArray)resourceData.get(i)).getString(ColumnNames.MenuIcon.ordinal());
                boolean isImage = false;
                // A case-insensitive substring match anywhere in the icon string, so "photo.PNG"
                // counts. Example: five rows with three png or jpg icons leave the count at 3.
                if(menuIcon.toLowerCase().contains("jpg") || menuIcon.toLowerCase().contains("jpeg") || menuIcon.toLowerCase().contains("png")){
                    isImage =true;
                }
                if(!isImage)
                    resourceRecordCount--;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no image to download, no task would send the table, so it is sent at once.
        if (resourceRecordCount == 0)
            new ImageDownloadTask().sendResourceResultToJS();
        
        // Repeats the same image test and starts one task per image row, so three image rows start
        // three tasks against a count of 3.
        for(i=0;i<resourceData.length();i++){
            try {
                String menuIcon = ((JSONArray)resourceData.get(i)).getString(ColumnNames.MenuIcon.ordinal());
                boolean isImage = false;
                if(menuIcon.toLowerCase().contains("jpg") || menuIcon.toLowerCase().contains("jpeg") || menuIcon.toLowerCase().contains("png")){
                    isImage =true;
                }
                
                if(isImage)
                    new ImageDownloadTask().execute(resourceData.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Each instance handles one row: it downloads the icon, writes it with storeBitmap and updates
     * the row. The inner class shares the outer adapter, directory and counters.
     */
    class ImageDownloadTask extends AsyncTask<Object, Void, Void> {

        private DefaultHttpClient httpClient;
        private JSONArray resourceData;
        
        /**
         * Sends the HamBurgerMenu table, read through selectFromDB with the other argument slots
         * empty, as a single OK result without keep-callback. That result ends the
         * downloadResources call on the JavaScript side.
         */
        protected void sendResourceResultToJS() {
            JSONArray argumentsForHamBurgerMenu = new JSONArray();
            argumentsForHamBurgerMenu.put("HamBurgerMenu");
            argumentsForHamBurgerMenu.put(new JSONArray());
            argumentsForHamBurgerMenu.put("");
            argumentsForHamBurgerMenu.put(new JSONArray());
            argumentsForHamBurgerMenu.put("");
            argumentsForHamBurgerMenu.put("");
            argumentsForHamBurgerMenu.put("");
            argumentsForHamBurgerMenu.put("");
            JSONArray out = adapterObj.selectFromDB(argumentsForHamBurgerMenu,DatabaseInterface.databaseClientKey);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, out);
            resourceCallbackContext.sendPluginResult(pluginResult);
            Log.d("ImageDownloader"," Send Resource Result To JS");
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                
                resourceData = (JSONArray) params[0];
                Bitmap bitmap = downloadBitmap(resourceData.getString(ColumnNames.MenuIcon.ordinal()));
                // Counted right after the download attempt and before the bitmap check, so failed
                // downloads still move the counter toward resourceRecordCount.
                resourceDownloadCount ++;
                if (bitmap != null) {
                    String localFileUrl = storeBitmap(bitmap);
                    if (localFileUrl != null) {

                        JSONArray args = new JSONArray();

                        // Arguments for updateIntoDB are the table, column names, values, a where
                        // clause and an empty fifth slot. For MenuID 7 and a stored path ending in
                        // Home.png, MenuIcon becomes that path, LocalImage becomes 1 and the where
                        // clause reads menuID = '7'.
                        args.put(0, "HamBurgerMenu");
                        args.put(1, new JSONArray(Arrays.asList("MenuIcon","LocalImage")));
                        JSONArray values=new JSONArray();
                        values.put(0,localFileUrl);
                        values.put(1,1);
                        args.put(2,values);
                        args.put(3, "menuID = '"+resourceData.getInt(ColumnNames.MenuID.ordinal())+"'");
                        args.put(4, "");

                        adapterObj.updateIntoDB(args,"");
                    }
                }
            } catch (JSONException e) {
                Log.d("ImageDownloader", "JSONException in AsyncTask");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("ImageDownloader", "Exception in update");
                e.printStackTrace();
            } finally {
                // Only the task whose increment reaches the expected count sends the table back,
                // even when its own update or file naming failed.
                if(resourceDownloadCount==resourceRecordCount){
                    sendResourceResultToJS();
                }
            }
            return null;
        }

        /**
         * Returns the decoded bitmap. It returns null for a non-200 status, a missing entity, any
         * exception (after aborting the request) or data BitmapFactory cannot decode.
         */
        private Bitmap downloadBitmap(String url) {
            httpClient = new DefaultHttpClient();
            final HttpGet getRequest = new HttpGet(url);

            try {
                HttpResponse response = httpClient.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    Log.d("ImageDownloader", "Error " + statusCode
                            + " while retrieving bitmap from " + url);
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    // The stream is closed and the entity consumed in finally, so the response is
                    // released even when decoding throws.
                    try {
                        inputStream = entity.getContent();
                        final Bitmap bitmap = BitmapFactory
                                .decodeStream(inputStream);
                        Log.d("ImageDownloader", "Bitmap obtained");
                        return bitmap;
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                getRequest.abort();
                Log.d("ImageDownloader",
                        "Error while retrieving bitmap from " + url);
            }
            return null;
        }

        private String storeBitmap(Bitmap bitmap) {
            try {
                // The file name is the menu title plus the icon's extension from its last dot,
                // e.g. title Home and icon .../home.png give Home.png. An icon with no dot makes
                // substring(-1) throw StringIndexOutOfBoundsException, which reaches the generic
                // catch in doInBackground.
                String fileName = resourceData.getString(ColumnNames.MenuTitle
                        .ordinal())
                        + resourceData.getString(ColumnNames.MenuIcon
                                .ordinal())
                                .substring(resourceData
                                        .getString(ColumnNames.MenuIcon
                                                .ordinal()).lastIndexOf("."));
                File menuIconFile = new File(mDirectory, fileName);
                if (!isInsideDirectory(menuIconFile)) {
                    Log.d("ImageDownloader", "Invalid file name: " + fileName);
                    return null;
                }
                FileOutputStream out = new FileOutputStream(menuIconFile);
                // Each image is re-encoded as PNG whatever extension its name carries; the quality
                // value is ignored because PNG is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // This absolute path is what doInBackground writes into the MenuIcon column.
                return menuIconFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                Log.d("ImageDownloader", "File not found exception");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("ImageDownloader", "IO Exception");
                e.printStackTrace();
            } catch (JSONException e) {
                Log.d("ImageDownloader", "JSON Exception");
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Canonical paths resolve .. segments, and the appended separator keeps a sibling such as
         * files2 from matching files. A title like ../x resolves outside the directory and is
         * refused.
         */
        private boolean isInsideDirectory(File file) throws IOException {
            String basePath = mDirectory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
    }
}
