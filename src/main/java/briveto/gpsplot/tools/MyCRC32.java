/*
 * Computes the CRC32 of a whole byte array at construction and keeps the array's length and
 * whether it was null, so equals compares all three. A null array gives length 0 and a checksum of
 * 0.
 */
package briveto.gpsplot.tools;

import java.util.zip.CRC32;

public class MyCRC32  extends CRC32 {
	private int length;
	private boolean isNull=false;
	
	public MyCRC32(byte buf[]) {
		if (buf!=null) {
			this.length=buf.length;
			update(buf);
		} else {
			isNull=true;
		}
	}

	public int getLength() {
		return length;
	}
	
	public boolean isNull() {
		return isNull;
	}
	
	public boolean equals(MyCRC32 crc) {
		return (crc.isNull()==this.isNull) 
				&& (crc.length==this.length) 
				&& (crc.getValue()==this.getValue());
	}
	
	@Override
	public String toString() {
		return isNull+"/"+length+"/"+getValue();
	}
}
