/*
 * Wraps one SQLite helper with separate writable and readable handles, opened lazily by open(),
 * and groups writes into "burst mode" transactions. A thread opts in with startBurstMode(), and
 * its next write begins a transaction that only it owns. Each write counts toward a commit at 50
 * operations, or after the 100 ms deadline once burstModeWatch() is polled. Other threads, reading
 * or writing, spin in waitDBLock() until the owner ends the transaction. closeBurstMode() commits
 * and unregisters the calling thread, and close() does that before releasing both handles.
 */
package briveto.gpsplot;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Vector;

public class DBManager {
	public static final int FLOAT_FACTOR = 1000; 
	public static final int DIST_FACTOR = 100000; 
	public static final long DOUBLE_FACTOR = 10000000000l; 
	
	private NoniGPSDataBase dataBase = null;
	private SQLiteDatabase write = null;
	private SQLiteDatabase read = null;
	private int nbOperation = 0;
	/**
	 * Id of the thread that owns the open transaction, or -1 when none is open; burstModeTO holds
	 * that transaction's commit deadline in milliseconds.
	 */
	private long burstMode = -1;
	private long burstModeTO = 0;
	private Vector<Long> burshModeThread = new Vector<Long>();

	/**
	 * Returns null on success or the exception text on failure; each handle is created only once,
	 * so repeated calls just return.
	 */
	public String open() {
		String ret = null;
		try {
			if (dataBase == null) dataBase = new NoniGPSDataBase(Global.application.getApplicationContext());
			if (write == null) write = dataBase.getWritableDatabase();
			if (read == null) read = dataBase.getReadableDatabase();
		} catch (SQLiteException e) {
			Log.e("DBManager", "DBManager Message " + e.toString());
			ret = e.toString();
		}
		return ret;
	}
	
	public void close() {
		closeBurstMode();
		if (write != null) {write.close(); write = null;}
		if (read != null) {read.close(); read = null;}
		if (dataBase != null) {dataBase.close(); dataBase = null;}
	}
	
	// Waits while another thread holds the burst mode transaction
	public void waitDBLock() {
		boolean log = true;
		int i =0;
		// Polls every 10 ms. The owning thread never waits here, and an interrupt ends the wait
		// early.
		while (burstMode != -1 && burstMode != Thread.currentThread().getId()) {
			if (log) log = false;
			try {
					Thread.sleep(10);
					i++;
			} catch (InterruptedException e) { break;}
		}
	}
	
	public void startBurstMode() {
		// Locks on dataBase, so open() must have run first. Registering only marks the thread; the
		// transaction begins at that thread's next write.
		synchronized (dataBase) {
			if (!burshModeThread.contains(Thread.currentThread().getId()))
				burshModeThread.add(Thread.currentThread().getId());
		}
	}

	public void burstModeWatch() {
		if (burstMode != -1 && burstModeTO != 0) {
			if (System.currentTimeMillis() > burstModeTO) flushBurstMode();
		}
	}
	
	private void openBurstMode() {
		open();
		waitDBLock();
		synchronized (dataBase) {
			if (burstMode == -1 && burshModeThread.contains(Thread.currentThread().getId())) {
				burstMode = Thread.currentThread().getId();
				write.beginTransaction();
				burstModeTO = System.currentTimeMillis() + 100;
			}
		}
	}
	
	private void doBurstMode() {
		if (burstMode != -1) {
			nbOperation ++;
			if (nbOperation >= 50) flushBurstMode();
		}
	}
	
	private void flushBurstMode() {
		if (burstMode != -1) {
			waitDBLock();
			synchronized (dataBase) {
				// Rechecked under the lock because another thread may have flushed meanwhile. A
				// non-owner caller has already waited above until the owner finished, so it then
				// finds nothing to do. With zero counted writes the transaction ends without being
				// marked successful.
				if (burstMode != -1) {
					if (nbOperation > 0) write.setTransactionSuccessful(); 
					write.endTransaction();
					nbOperation = 0;
					burstMode = -1;
				}
			}
		}
	}
	
	public void closeBurstMode() {
		flushBurstMode();
		burshModeThread.remove(new Long(Thread.currentThread().getId()));
	}
	
	public long insert(String table, ContentValues values) {
		openBurstMode();
		long ret = write.insert(table, null, values);
		doBurstMode();
		return ret;
	}
	
	public long update(String table, int id, ContentValues values) {
		openBurstMode();
		// Goes through the string overload, which also counts a write, so one update by id adds
		// two to nbOperation.
		long ret = update(table, "id=" + id, values);
		doBurstMode();
		return ret;
	}
	
	public long update(String table, String where, ContentValues values) {
		openBurstMode();
		long ret = write.update(table, values, where, null);
		doBurstMode();
		return ret;
	}
	
	public long remove(String table, int id) {
		openBurstMode();
		long ret = write.delete(table, "id=" + id, null);
		doBurstMode();
		return ret;
	}
	
	public long remove(String table, String where) {
		openBurstMode();
		long ret = write.delete(table, where, null);
		doBurstMode();
		return ret;
	}
	
	public void execSql(String sql) {
		openBurstMode();
		write.execSQL(sql);
		doBurstMode();
	}
	
	public Cursor get(String table, String[] columns, int id) {
		open();
		waitDBLock();
		return read.query(table, columns, "id=" + id, null, null, null, null);
	}
	public Cursor get(String table, String[] columns, String where) {
		open();
		waitDBLock();
		return read.query(table, columns, where, null, null, null, null);
	}

	public Cursor get(String table, String[] columns, String where, String orderBy) {
		open();
		waitDBLock();
		return read.query(table, columns, where, null, null, null, orderBy);
	}
	public Cursor get(String table, String[] columns, String where, String groupBy, String orderBy) {
		open();
		waitDBLock();
		return read.query(table, columns, where, null, groupBy, null, orderBy);
	}
}
