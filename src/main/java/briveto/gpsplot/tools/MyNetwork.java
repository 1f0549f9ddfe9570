/*
 * Opens HTTP connections with no caching and 15 second connect and read timeouts, and reads a
 * response either as raw bytes or as text. Failures are logged: the binary readers return null and
 * readFromUrl returns an empty string, while readFromUrlE passes the exception on.
 */
package briveto.gpsplot.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network utilities
 */


public class MyNetwork {
	final static int MAX_BUFFER=256;
	final static int BUFFER_SIZE=16384;
	final static int BUFFER_MARGING=BUFFER_SIZE-256;
	
	public static HttpURLConnection connect(String query) throws IOException {
		URL url= new URL(query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setConnectTimeout(15000); //Wait max 15 second
		connection.setReadTimeout(15000);		
		return connection;
	}
	
	public static byte[] readBinaryFromUrl(HttpURLConnection connection) {
		byte [] res=null;
		// Up to MAX_BUFFER chunks of BUFFER_SIZE bytes are filled in turn. A new chunk starts once
		// the current one holds more than BUFFER_MARGING (16128) bytes, so every chunk that is
		// still open has room at its tail for the next read.
		byte [][] buf=new byte[MAX_BUFFER][];
		int [] bufUsed=new int[buf.length];
		int bufIdx=0,n=0;
		
		buf[0]=new byte[BUFFER_SIZE];
		bufUsed[bufIdx]=0;
		try {
			connection.connect();
			while (true) {
				int p=connection.getInputStream().read(buf[bufIdx],bufUsed[bufIdx],buf[0].length-bufUsed[bufIdx]);
				if (p==-1) break;
				bufUsed[bufIdx]+=p;
				n+=p;
 				if (bufUsed[bufIdx]>BUFFER_MARGING) {
					bufIdx++;
					buf[bufIdx]=new byte[BUFFER_SIZE];
					bufUsed[bufIdx]=0;
				}
			}
			// n is the total byte count, so the chunks are copied in order into one array of
			// exactly that length.
			res=new byte[n];
			n=0;
			for (int i=0;i<=bufIdx;i++) {
				for (int p=0;p!=bufUsed[i];p++) {
					res[n++]=buf[i][p];
				}
			}
		} catch (Exception e) {
			Log.e("NoniGPSNetwork","Unable to get "+connection.getURL().toString()+" "+e.toString());
			res=null;
		} finally {
			connection.disconnect();
		}
		return res;
	}


	
	public static byte[] readBinaryFromUrl(String query) {
		byte [] res=null;
		try {
			res=readBinaryFromUrl( connect(query));
		} catch (Exception e) {
			Log.e("NoniGPSNetwork","Unable to get "+query+" "+e.toString());			
		}
		return res;
	}
	
	static String readFromUrl(String query) {
		String res="";
		try {
			res=readFromUrlE(query);
		} catch (Exception e) {
			Log.e("NoniGPSNetwork","Unable to get "+query+" "+e.toString());
		}
		return res;
	}
	
	public static String readFromUrlE(String query) throws Exception {
		String s=null;
		StringBuffer sb=new StringBuffer("");
		HttpURLConnection connection = connect(query);
		InputStream in= connection.getInputStream();
		// Lines are appended without their terminators, so a multi-line response comes back as one
		// joined string.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in), 4096);
		
		while ((s = reader.readLine()) !=null) sb.append(s);
		s=sb.toString();
		return s;
	}
	
}
