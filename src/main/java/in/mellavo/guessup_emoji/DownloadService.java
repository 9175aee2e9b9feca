/*
 * An IntentService that downloads a batch of files, described as a JSON map from URL to file name,
 * into the app's image directory and then broadcasts one result code together with the caller's
 * "info" string. For each entry it checks the name stays inside the image directory and reuses a
 * file already on disk. For "type" 1 such a file must also decode as a bitmap. Otherwise it
 * fetches the URL with an HTTP GET and writes the body to the file. The first non-200 reply or
 * exception stops the batch with RESULT_CANCELED, and tracking data is synced after the broadcast.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DownloadService extends IntentService {
	/**
	 * Per-intent state is kept in fields, so values carry over from the previous intent until
	 * overwritten; result is therefore reset again before each batch.
	 */
	private Bundle extras;
	private int result = Activity.RESULT_CANCELED;
    private String downloadInfo = "";
    private String info = "";
    private int type = 0;
    Track track ;
	
	public DownloadService() {
		super("DownloadService");
		// Track needs its context before Track.get() is called; if get() throws, track stays
		// unset.
		Track.setContext(this);
        try {
            track = Track.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		extras = intent.getExtras();
		// With no extras nothing is downloaded and no broadcast is sent.
		if(extras == null){
			Log.i("guessup_emoji","Download service called without info");
			return ;
		} else {
			result = Activity.RESULT_CANCELED;
			try {
				downloadInfo = extras.getString("downloads");
                info = extras.getString("info");
                // Both extras must parse as JSON and "info" must hold an int "type"; any failure
                // here jumps to the outer catch, which publishes RESULT_CANCELED.
                JSONObject downloads = new JSONObject(downloadInfo);
                JSONObject infoJSON = new JSONObject(info);
                type = infoJSON.getInt("type");
				Iterator<String> it = downloads.keys();
                Util.checkAndCreateImageDir();
                String imgDir = Util.getImageDirPath();
				while(it.hasNext()){
					String url = it.next();
					String imgFileName = downloads.getString(url);
					Log.i("guessup_emoji", "Fetching:" + url + " ; and naming it: " + imgFileName);
                    InputStream is = null;
                    FileOutputStream fos = null;

					File outFile = new File(imgDir,imgFileName);
                    // Canonical paths decide this, so a name such as "../x.png" that resolves
                    // outside the image directory is skipped, leaving result as it was.
                    if (!isInsideDir(new File(imgDir), outFile)) {
                        Log.i("guessup_emoji", "Skipping download with invalid file name: " + imgFileName);
                        continue;
                    }
                    // An existing file counts as success without a download, except for type 1,
                    // where a file that fails to decode is deleted and fetched again.
                    if (outFile.exists()){
                        if (type != 1){
                            result = Activity.RESULT_OK;
                            continue;
                        }
                        Bitmap bm = BitmapFactory.decodeFile(outFile.getAbsolutePath());
                        if (bm != null){
                            result = Activity.RESULT_OK;
                            continue;
                        } else {
                            outFile.delete();
                        }
                    }

					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);		  

		            try {
		              HttpResponse response = httpClient.execute(httpGet);
		              int statusCode = response.getStatusLine().getStatusCode();
		              if (statusCode != HttpStatus.SC_OK) {
		            	  Log.i("guessup_emoji", "Error:" + statusCode + " while retrieving bitmap from " + url);				            	  
		            	  result = Activity.RESULT_CANCELED;
		            	  // A failed download stops the remaining downloads
		            	  break;
		              } else {
			              HttpEntity entity = response.getEntity();
			              if (entity != null) {
			            	is = entity.getContent();
                            // The whole body is read into memory first and then written to the
                            // file in 30000-byte chunks.
                            byte[] inputByteArr = Util.getByteArrayFromInputStream(is);
                            ByteArrayInputStream copyInp = new ByteArrayInputStream(inputByteArr);
				            fos = new FileOutputStream(outFile.getPath());
				            
				            final int BUFFER_SIZE = 30000;
				            byte[] buffer = new byte[BUFFER_SIZE];
				            int len = 0;
				            while ((len = copyInp.read(buffer)) != -1) {
				                fos.write(buffer, 0, len);
				            }
                            // Only a response with an entity sets RESULT_OK; a null entity leaves
                            // result at its earlier value.
                            result = Activity.RESULT_OK;
			              }
		              }
		            } catch (Exception e) {
                        Track.trackCounter("debug","download_service","fail",e.toString(),"","","","0","");
		            	e.printStackTrace();
		            	// Like a non-200 reply, a failed download ends the batch with RESULT_CANCELED.
		            	result = Activity.RESULT_CANCELED;
		            	break;
			        } finally {
			        	if (is != null){
			        		try {
				                is.close();				                
			        		} catch (IOException e) {
								e.printStackTrace();
							}
			            }
			        	if(fos != null){
			            	try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
			            }
			        }
				}
			} catch (Exception e1) {
				e1.printStackTrace();
                Track.trackCounter("debug","download_service","fail",e1.toString(),"","","","0","");
				Log.i("guessup_emoji","Exception while fetching stuff");
				result = Activity.RESULT_CANCELED;
			}
			// Sent once per intent that has extras, on success and failure alike.
			publishResults(result);
            track.syncTracking();
		}
	}
	
	/**
	 * Appending the separator stops a sibling directory sharing the prefix from matching, e.g. a
	 * file in /a/images is not inside /a/img. The directory itself is not counted as inside, and
	 * an IOException while resolving paths returns false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void publishResults(int result) {
	    Intent intent = new Intent("in.mellavo.guessup_emoji.download");
	    Bundle b = new Bundle();
	    // The code is sent as a string, e.g. RESULT_OK becomes "-1" and RESULT_CANCELED "0", and
	    // "info" is echoed back so the receiver can tell which batch finished.
	    b.putString("result", Integer.toString(result));
        b.putString("info", info);
	    intent.putExtras(b);
	    sendBroadcast(intent);
	}
	
}
