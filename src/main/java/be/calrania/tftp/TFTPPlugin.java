/*
 * Uploads a local file to a TFTP server for a Cordova web app. execute accepts the single
 * "cordovaTFTPSendFile" action and reads the hostname, local file and remote name from the first
 * argument object. It answers with a pending result, then hands the arguments to a fresh plugin
 * instance whose sendFile runs on Cordova's thread pool a second later. sendFile opens a UDP
 * client, streams the file, and reports each step through the same callback. Progress goes out as
 * OK results of type 0, completion as type 1, and failure as an ERROR result.
 */
package be.calrania.tftp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TFTPPlugin extends CordovaPlugin {
	private static final String TAG = "TFTPPlugin";
	public static final Boolean DEBUG = true;

	boolean receiveFile = true;
	/**
	 * Octet mode, so the file goes out as raw bytes with no line-ending conversion.
	 */
	int transferMode = TFTP.BINARY_MODE;
	String arg;
	int argc;
	File currentFile;

	String hostname; // hostname to connect to
	String localFileName; // file to get transferred
	String remoteFileName; // name to store the file under on the server

	TFTPClient tftp;
	boolean closed; // false when the local file could not be closed

	/**
	 * Bound to the main looper, so runnables posted through it run on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Every progress, completion and error result for one call goes to this context, so a single
	 * execute yields many results.
	 */
	private CallbackContext connectionCallbackContext;

	public static final String SEND_TFTP_FILE = "cordovaTFTPSendFile";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		try {
			this.connectionCallbackContext = callbackContext;
			if (SEND_TFTP_FILE.equals(action)) {
				// An empty array or a missing key throws JSONException, which the catch below
				// reports through error and sendError.
				JSONObject arg_object = args.getJSONObject(0);
				hostname = arg_object.getString("hostname");
				localFileName = arg_object.getString("localFileName");
				remoteFileName = arg_object.getString("externalFileName");
				// NO_RESULT with keep-callback marks the call as pending, so the results sent
				// later still reach JavaScript.
				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
				sendMessage("received arguments: " + hostname + " - " + localFileName
						+ " " + remoteFileName);
				// Each send keeps its own arguments and callback, which a later send can't overwrite.
				final TFTPPlugin transfer = new TFTPPlugin();
				transfer.connectionCallbackContext = callbackContext;
				transfer.hostname = hostname;
				transfer.localFileName = localFileName;
				transfer.remoteFileName = remoteFileName;
				// The transfer is posted to run a second later, so execute returns before any
				// network or file work starts; it blocks, so it runs on Cordova's thread pool.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						cordova.getThreadPool().execute(new Runnable() {
							@Override
							public void run() {
								transfer.sendMessage("test runnable");
								transfer.sendFile();
							}
						});
					}

				}, 1000l);

				return true;
			} else {
				callbackContext.error("Invalid action");
				return false;
			}
		} catch (Exception e) {
			System.err.println("Exception: " + e.getMessage());
			callbackContext.error(e.getMessage());
			sendError();
			return false;
		}
	}

	public void sendFile() {
		sendMessage("TFTP starting");
		// open the connection once
		tftp = new TFTPClient();
		// The one-second wait for server replies is set before open, which creates the socket with
		// it; setSoTimeout needs that open socket, so it must come after open.
		tftp.setDefaultTimeout(1000);

		try {
			tftp.open();
			tftp.setSoTimeout(1000);
		} catch (SocketException e) {
			sendMessage("Error: could not open local UDP socket.");
			sendMessage( e.getMessage());
			sendError();
			return;
		}
		sendMessage("TFTP OPEN");
		sendMessage("using arguments: " + hostname + " - " + localFileName
				+ " " + remoteFileName);
		closed = false;
		Uri uri = Uri.parse(localFileName);
		File file = new File(uri.getPath());

		FileInputStream input;
		try {
			input = new FileInputStream(file);
		} catch (IOException e) {
			sendMessage("exception filestream: " + e.getMessage());
			tftp.close();
			sendError();
			return;
		}
		sendMessage("FILE READY");
		try {
			sendMessage("SENDING START...");
			// Blocks until the server has acknowledged the whole file or an error or timeout ends
			// the transfer; the server stores it under remoteFileName.
			tftp.sendFile(remoteFileName, transferMode, input, hostname);
			sendMessage("FILE IS SENDING...");
		} catch (UnknownHostException e) {
			sendMessage("Error: could not resolve hostname.");
			sendMessage( e.getMessage());
			sendError();
		} catch (IOException e) {
			sendMessage("Error: I/O exception occurred while sending file.");
			sendMessage( e.getMessage());
			sendError();
		} catch (Exception e) {
			sendMessage("Other exception occured.");
			sendMessage( e.getMessage());
			sendError();
		} finally {
			tftp.close();

			// clean up buffers
			try {
				if (input != null) {
					input.close();
				}
				closed = true;
			} catch (IOException ioe) {
				// error closing file
				closed = false;
				sendMessage( "Error: error closing file.");
				sendMessage( ioe.getMessage());
			}
		}
		if (!closed) {
			sendMessage( "there went something wrong...");
			sendError();
		} else {
			sendMessage("CLOSING TFTP");
			tftp.close();
			fileSent("FILE SENT");
		}
	}

	/**
	 * Type 1 tells the JavaScript side the upload finished, as distinct from the type-0 progress
	 * lines; the callback stays open.
	 */
	public void fileSent(String value) {
		JSONObject data = new JSONObject();
		try {
			data.put("type", 1);
			data.put("value", value);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
			pluginResult.setKeepCallback(true);
			connectionCallbackContext.sendPluginResult(pluginResult);
		} catch (JSONException e) {
			Log.d(TAG, "JSON exception:" + e.getMessage());
		}
		Log.d(TAG, value);
	}

	/**
	 * Each progress line goes both to JavaScript, as a kept OK result, and to logcat under TAG.
	 */
	public void sendMessage(String value) {
		JSONObject data = new JSONObject();
		try {
			data.put("type", 0);
			data.put("value", value);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
			pluginResult.setKeepCallback(true);
			connectionCallbackContext.sendPluginResult(pluginResult);
		} catch (JSONException e) {
			Log.d(TAG, "JSON exception:" + e.getMessage());
		}
		Log.d(TAG, value);
	}
	
	/**
	 * Sent without keep-callback, this result ends the call as JavaScript sees it.
	 */
	private void sendError(){
		PluginResult pluginResult = new PluginResult(
				PluginResult.Status.ERROR);
		pluginResult.setKeepCallback(false);
		connectionCallbackContext.sendPluginResult(pluginResult);
	}
}
