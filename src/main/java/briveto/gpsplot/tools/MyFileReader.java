/*
 * Reads a text file through BufferedReader while counting the characters consumed. Once a Handler
 * is set, it posts progress messages that carry the running count and the file's byte length.
 * Every read path feeds posUpdate, which sends at most one message per delay milliseconds but
 * always sends when the count reaches the file size.
 */
package briveto.gpsplot.tools;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

/**
 * Specialisation of BufferedReader that reports the read progress to a Handler
 */

public class MyFileReader extends BufferedReader {
	/**
	 * Characters consumed so far. mark and reset save and restore it together with the buffered
	 * stream.
	 */
	private long currentPos;
	private long nextSend;
	private long markPos;
	InputStreamReader isr;
	private long fileSize;
	private Handler handler;
	private int delay,messageId;
	
	public MyFileReader(File file, String charset) throws FileNotFoundException, UnsupportedEncodingException {
		super(charset==null?new InputStreamReader(new FileInputStream(file)):
			new InputStreamReader(new FileInputStream(file),charset));
		fileSize=file.length();
		currentPos=0;
		nextSend=0;
	}
	
	public long getFileSize() {
		return this.fileSize;
	}

	public long getCurrentPos() {
		return this.currentPos;
	}
   
	public int read() throws IOException {
		int r=super.read();
		if (r!=-1) currentPos++;
		posUpdate();
		return r;
	}
	
	public int read(char[] buf,int offset, int length) throws IOException {
		int r=super.read(buf, offset, length);
		if (r!=-1) currentPos+=r;
		posUpdate();
		return r;
	}

	/**
	 * Reader.read(char[]) calls read(char[],int,int), so the override above keeps the count.
	 */
	public int read(char[] buf) throws IOException {
		return super.read(buf);
	}
	
	public int read(CharBuffer target) throws IOException {
		return super.read(target);
	}
	
	/**
	 * Adds only the returned characters, so terminators stripped by readLine are not counted. A
	 * null at end of file sends no update.
	 */
	public String readLine() throws IOException {
		String r=super.readLine();
		if (r==null) r=null; else {
			currentPos+=r.length();
			posUpdate();
		}
		return r;
	}
	
	public void mark(int readLimit) throws IOException {
		markPos=currentPos;
		super.mark(readLimit);
	}
	
	public void reset() throws IOException {
		currentPos=markPos;
		posUpdate();
		super.reset();
	}

	public long skip(long count) throws IOException {
		long r=super.skip(count);
		currentPos+=r;
		posUpdate();
		return r;
	}
   
	private void posUpdate() {
		// With a delay of 500, a read at time 1000 sends and sets nextSend to 1500. Reads up to
		// 1500 stay silent unless the count equals fileSize.
		if ((handler!=null)&&((currentPos == fileSize)||
				(System.currentTimeMillis() > nextSend))) {
			nextSend=System.currentTimeMillis()+delay;
			Message msg=new Message();
			msg.what=messageId;
			msg.arg1=(int) currentPos;
			msg.arg2=(int) fileSize;
			handler.sendMessage(msg);
		}
	}

	public void setHandler(Handler handler,int messageId,int delay) {
		this.handler=handler;
		this.messageId=messageId;
		this.delay=delay;
	}
}
