/*
 * Coordinates many readers and one writer by polling a counter under a monitor: locks counts
 * readers, -1 marks a writer and 0 means free. A writer that is waiting raises a flag that stops
 * new readers from entering, so the current readers drain and the writer gets in. Each holder's
 * name goes into a list that is used only for log messages, and its size is checked against the
 * counter after every change.
 */
package briveto.gpsplot.tools;

import android.util.Log;

import java.util.Vector;

/**
 * Readers-writers lock.
 */

public class MyLock {
    private int locks;
    /**
     * A writer sets this on each polling pass so that lockForRead refuses new readers. It is
     * cleared when the writer takes the lock.
     */
    private boolean waiting;
    private Object lock;
    private String context;
    private Vector <String> lockName;

    public MyLock(String context) {
    	this.context=context;
    	lockName=new Vector<String>();
    	locks=0;
    	waiting=false;
    	lock= new Object();
    }
    
    /**
     * Removes only the first matching entry, so a name held twice by readers needs two frees.
     */
    private void removeLockName(String f) {
    	for (int i=0;i!=lockName.size();i++) {
    		if (lockName.get(i).equals(f)) {
    			lockName.remove(i);
    			return;
    		}
    	}
    	Log.e(context,"Unable to remove lock for "+f);
    }
    
    private void logLockName() {
    	for (int i=0;i!=lockName.size();i++) {
    		Log.e(context,"Lock "+lockName.get(i));    		
    	}
    }
    
    /**
     * Polls every 1 ms until no writer holds or waits, and logs every 2 s while blocked. An
     * interrupt does not end the wait: it is raised again once the lock is taken.
     */
    public void lockForRead(String f) {
    	long t=System.currentTimeMillis();
    	boolean interrupted=false;
    	t+=2000;
    	while (true) {
    		if (System.currentTimeMillis()>t) {
    			Log.e(context,"To long to get ReadLock for "+f+" locks:"+locks+" waiting "+waiting);
    			logLockName();
    			t+=2000;
    		}
	    	synchronized(lock) {
	    		if ((locks >= 0)&&(!waiting)) {
	    			synchronized(lockName) {
	    				locks++;
	    				lockName.add(f);
	    				if (lockName.size()!=locks) {
	    					Log.e(context,"Too many lock after "+f);
	    	    			logLockName();
	    				}
	    			}
	    			break;
	    		}
	        }
    		try {
    			Thread.sleep(1);
    		} catch (InterruptedException ie) {
    			Log.e(context,"LockForReadError "+ie.toString());
    			interrupted=true;
    		}
    	}
    	if (interrupted) Thread.currentThread().interrupt();
    }

    public void freeForRead(String f) {
        synchronized(lockName) {
	    	// At 0 the free is only logged and the counter is left unchanged.
	    	if (locks!=0) locks--;
	    	else {
	    		Log.e(context,"FreeForReadError");
	    	}
	    	removeLockName(f);
	    	if (lockName.size()!=locks) {
	    		Log.e(context,"Too many lock after freeRead "+f+" "+locks+"/"+lockName.size());
    			logLockName();
    		}
        }
    }

    public void lockForWrite(String f) {
    	long t=System.currentTimeMillis();
    	boolean interrupted=false;
        // Only one thread at a time can poll for the write lock, so the waiting flag belongs to a
        // single writer.
        synchronized(this) {
        	t+=2000;
			while (true) {
	    		if (System.currentTimeMillis()>t) {
	    			Log.e(context,"To long to get WriteLock for "+f+" locks:"+locks);
	    			logLockName();
	    			t+=2000;
	    		}
	    		synchronized(lock) {
	    			waiting=true;
    				if (locks==0) {
    					synchronized(lockName) {
    						// -1 both marks the writer and makes locks >= 0 false, which keeps
    						// readers out until freeForWrite restores 0.
    						locks = -1;
    						waiting=false;
    						lockName.add(f);
    						if (lockName.size()!=1) {
    	    					Log.e(context,"Too many lock after "+f);
    	    	    			logLockName();
    	    				}
    					}
    					break;
    				}
	    		}
    			try {
    				Thread.sleep(1);
    			} catch (InterruptedException ie) {
    				// Waits on, as lockForRead does, so waiting is cleared by taking the lock.
    				interrupted=true;
    			}
			}
        }  
    	if (interrupted) Thread.currentThread().interrupt();
    }

    public void freeForWrite(String f) {
		synchronized(lockName) {
			if (locks==-1) {
				locks=0;
			} else {
				Log.e(context,"FreeForWriteError");
			}
			removeLockName(f);
			if (lockName.size()!=0) {
	    		Log.e(context,"Too many lock after freeWrite "+f);
    			logLockName();
    		}
		}
    }

}
