/*
 * Opens an HTTP connection to the host in DBUtil.mMainURL plus the given path, reads the body
 * until the server closes it, and returns it as text, or "" if anything fails. The connection sits
 * in a static field so that disconnect() can reach the request that callComet is running.
 * isConnected reports whether a read is in progress.
 */
package com.obnevo.eruditeng.util;

import com.obnevo.eruditeng.DBUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CometListener {
	private static HttpURLConnection cometConnection;
	private static boolean isConnected = false;
	/**
	 * Blocks the calling thread for the whole response, so it must not run on the UI thread.
	 */
	public static String callComet(String path){
	String res = "";

    try {
		URL cometURL = new URL("http://" + DBUtil.mMainURL + path);
		cometConnection = (HttpURLConnection) cometURL.openConnection();
		cometConnection.setRequestProperty("Connection","close");
		
		cometConnection.setDoInput(true);
		cometConnection.setDoOutput(true);
		// A read timeout of 0 waits without limit, so only the server closing the stream or an
		// error ends the loop.
		cometConnection.setReadTimeout(0);
		cometConnection.setConnectTimeout(20000);
		cometConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		InputStream stream = cometConnection.getInputStream();

		Reader r = new InputStreamReader(stream);
		StringBuilder buf = new StringBuilder();
		char[] buffer = new char[256];
		while (true) {
			int cont = r.read(buffer);
			if (cont == -1) {
				break;
			}
			// isConnected turns true after a chunk is read when no more data is ready, meaning the
			// reader has caught up with the stream.
			if(!r.ready()){
				isConnected = true;
				buf.append(buffer, 0, cont);
			}else{
				buf.append(buffer, 0, cont);
			}
			
			// res is refreshed after each chunk; if an exception ends the loop, the text received
			// so far is dropped and "" is returned instead.
			res = buf.toString();
		}		
		r.close();
		isConnected = false;			
	} catch  (Exception e) {
		res = "";
		isConnected = false;
    }
    return res;
	
	}
	
	
	
	
	public static void disconnect(){
		if(cometConnection!=null)
		cometConnection.disconnect();
	}




public static boolean isConnected() {
	return isConnected;
}
}
