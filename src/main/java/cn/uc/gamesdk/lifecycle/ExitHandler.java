package cn.uc.gamesdk.lifecycle;

import cn.uc.gamesdk.log.Logger;

/**
 * The SDK's work when the program ends (the crash handler calls it before the process exits):
 * the pending log lines are written out and the log files closed, so the last entries, such as
 * the crash itself, are kept for the next upload.
 */
public class ExitHandler {

	public static void onExit() {
		// Both calls write out buffered lines; close then shuts every file so none stays open when
		// the process ends.
		Logger.flush();
		Logger.close();
	}
}
