/*
 * Holds a name, a handler and a message code, together with a pause flag that starts false.
 */
package briveto.gpsplot.tools;

import android.os.Handler;

public class ActityRequest {
	public Handler 	handler;
	public String 	name;
	public int 		message;
	public boolean 	pause=false;
	public ActityRequest(String name, Handler handler, int  message) {
		this.name=name;
		this.handler=handler;
		this.message=message;
		this.pause=false;
	}

}
