/*
 * Reads little-endian binary data and text from a file through a buffered DataInputStream,
 * tracking the byte position itself because that stream keeps none. Multi-byte numbers are put
 * together lowest byte first. Text fields carry a one- or two-byte length prefix and are decoded
 * as ISO-8859-1. Every read method must go through this class so that currentPos stays in step
 * with the stream.
 */
package briveto.gpsplot.tools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MyBinaryReader {
	private DataInputStream ids;
	private int length;
	private int currentPos;
	
	public MyBinaryReader(File file) throws FileNotFoundException {
		ids=new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		// The file length is cast to int, so it holds only for files under 2 GiB.
		this.length=(int) file.length();
		this.currentPos=0;
	}
	public byte readByte() throws IOException {
		byte b=ids.readByte();
		currentPos++;
		return b;
	}
	/**
	 * Adds the count actually read, which can be less than the buffer length.
	 */
	public int read(byte buffer[]) throws IOException {
		int rd=ids.read(buffer);
		currentPos+=rd;
		return rd;
	}
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}
	public int readInt() throws IOException {
		int v=0;
		for (int s=0;s<32;s+=8) {
			// Byte s/8 fills bits s to s+7, so bytes 01 02 00 00 give 0x0201 = 513.
			v|=(ids.readByte()&0xff)<<s;
		}
		currentPos+=4;
		return v;
	}
	@SuppressWarnings("deprecation")
	public String readLine() throws IOException {
		String s=ids.readLine();
		// null at the end of the file, which consumes nothing.
		if (s!=null) currentPos+=s.length()+1;
		return s;
	}
	public long readLong() throws IOException {
		long v=0;
		for (int s=0;s<64;s+=8) {
			v|=((long)(ids.readByte()&0xff))<<s;
		}
		currentPos+=8;
		return v;
	}
	public short readShort() throws IOException {
		short s=ids.readShort();
		currentPos+=2;
		// DataInputStream reads big-endian, so the two bytes are swapped back: stored bytes 01 02
		// read as 0x0102 and become 0x0201.
		return (short)((s&0xff)<<8|(s>>8)&0xff);
	}
	public int readUnsignedByte() throws IOException {
		int i=ids.readUnsignedByte();
		currentPos+=1;
		return i;
	}
	public int readUnsignedShort() throws IOException {
		int i=ids.readUnsignedShort();
		currentPos+=2;
		// Uses the same swap, giving an unsigned value from 0 to 65535: 0x0102 becomes 513.
		return (i&0xff)<<8|i>>8;
	}
	/**
	 * Turns s bytes into s characters, one per byte.
	 */
	private String readText(int s) throws IOException {
		byte bb[]=new byte[s];
		read(bb);
		return new String(bb,"ISO_8859_1");
	}
	public String readText() throws IOException {
		// A single length byte, so a text holds at most 255 characters.
		return readText(readUnsignedByte());
	}
	public String readLongText() throws IOException {
		// A two-byte little-endian length, so a text holds up to 65535 characters.
		return readText(readUnsignedShort());
	}
	public int skipBytes(int count) throws IOException {
		int r=ids.skipBytes(count);
		currentPos+=r;
		return r;
	}
	public int length() {
		return length;
	}
	/**
	 * Call after read*
	 * @return current byte position in the stream
	 */
	public int getCurrentPos() {
		return currentPos;
	}
	public int available() throws IOException {
		return ids.available();
	}
	public void close() throws IOException {
		ids.close();
	}
}
