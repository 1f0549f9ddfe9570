package briveto.gpsplot.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * File utils.
 */

public class MyFile {
	/**
	 * Shared by all calls and allocated on the first copy.
	 */
	private static byte[] buffer=null;
	
	public MyFile() {
	}
	
	/**
	 * Copy source to destination, keeping the modification time.
	 * @param src Source
	 * @param dest Destination 
	 * @throws Exception Any exception during copy
	 */
	public static void copy(File src, File dest) throws Exception {
		long time=src.lastModified();
		if (buffer==null) buffer=new byte[32768];
		try (FileInputStream fin=new FileInputStream(src);
				FileOutputStream fout=new FileOutputStream(dest)) {
			while (true) {
				int noOfBytes = fin.read(buffer);
				if(noOfBytes==-1) break;
				else fout.write(buffer,0,noOfBytes);
			}
		}
		// Set after the output is closed, since writing changes the modification time.
		dest.setLastModified(time);
	}
	
	public static boolean canWrite(File path) {
		// For a file, the test is done in its parent directory.
		if (!path.isDirectory()) path=path.getParentFile();
		File f=new File(path.getAbsolutePath()+"/tmp-"+UUID.randomUUID());
		boolean canwrite=false;
		// Probes by creating and deleting a uniquely named directory; true only if both succeed.
		if (f.mkdir()) {
			canwrite=f.delete();
		}
		return canwrite;
	}
}
