/*
 * Serializable reference to a stored timer that keeps only its key; cancel goes through the shared
 * TimerService instance.
 */
package zero.assemble.flow.timer;

import java.io.Serializable;
import java.util.Calendar;

import zero.assemble.flow.util.DateUtil;

/**
 * This class represents the handle of a timer.
 * 
 */

public class TimerHandle implements Serializable {

	private static final long serialVersionUID = -7637644566965577906L;

	private String timerKey;
	
	/**
	 * Package-private, so only code in this package can create handles.
	 */
	TimerHandle(String key) {
		this.timerKey = key;
	}
	
    public void cancel() {
        TimerService.instance.cancelTimer(timerKey);
    }
    
    public Boolean isTimeout(Calendar cal) {
    	return DateUtil.isTimerKeyTimeout(this.timerKey,cal);
    }
    
}
