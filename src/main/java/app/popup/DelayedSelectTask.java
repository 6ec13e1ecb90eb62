/*
 * Background thread that sleeps 500 ms, then posts message 102 with index to its ExpressPopup's
 * handler, which runs selectTime.
 */
package app.popup;

import android.os.Message;

public class DelayedSelectTask extends Thread {

	public final ExpressPopup owner;
	
	public final int index;
	
	public DelayedSelectTask(ExpressPopup owner, int index) {
		super();
		this.owner = owner;
		this.index = index;
	}

	@SuppressWarnings("static-access")
	@Override
	public void run() {

		try {
			this.sleep(500);
			Message m;
			m = Message.obtain();
			m.obj = index;
			m.what = 102;
			owner.handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}}
