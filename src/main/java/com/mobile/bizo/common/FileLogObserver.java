/*
 * Watches a path through Android's FileObserver and passes each event it reports to a list of
 * callbacks, along with a readable event name and the watched path. The constructors store the
 * path and the callback array. onEvent runs on the platform's observer thread, turns the event
 * code into a name once, and hands the same values to every callback in array order. The two
 * nested callbacks each write one line per event, one into a LoggerSP and one through Log.i.
 */
package com.mobile.bizo.common;

import android.os.FileObserver;

import java.util.Locale;

public class FileLogObserver extends FileObserver {
	public static int MASK_ALL_EXCEPT_ACCESS = 0xffe;
	
	protected String filePath;
	protected EventCallback[] callbacks;

	public interface EventCallback {
		public void onEvent(int event, String eventName, String path, String filePath);
	}

	public static class LoggerSPEventCallback implements EventCallback {
		protected LoggerSP logger;
		protected String format;

		public LoggerSPEventCallback(LoggerSP logger, String tag) {
			this.logger = logger;
			// A non-null tag is put in front with a space, so tag "X" gives "X %s : %s : %s",
			// filled with the watched path, then the event name, then the event path.
			format = (tag != null ? tag + " " : "") + "%s : %s : %s";
		}

		@Override
		public void onEvent(int event, String eventName, String path, String filePath) {
			// Locale.US keeps the formatting the same whatever the device locale is.
			logger.log(String.format(Locale.US, format, filePath, eventName, path));
		}
	};

	public static class LogEventCallback implements EventCallback {
		protected String tag;
		
		public LogEventCallback(String tag) {
			this.tag = tag;
		}
		
		@Override
		public void onEvent(int event, String eventName, String path, String filePath) {
			Log.i(tag, filePath + " : " + eventName + " : " + path);
		}
	}

	public FileLogObserver(String path, EventCallback... callbacks) {
		super(path);
		// Kept for the callbacks, because the path argument of FileObserver.onEvent is relative to
		// the watched path and can be null.
		filePath = path;
		this.callbacks = callbacks;
	}

	public FileLogObserver(String path, int mask, EventCallback... callbacks) {
		super(path, mask);
		filePath = path;
		this.callbacks = callbacks;
	}

	@Override
	public void onEvent(int event, String path) {
		// An empty varargs call gives an empty array, not null, so this only skips when null was
		// passed explicitly.
		if (callbacks != null) {
			String eventName = getEventName(event);
			for (EventCallback c : callbacks) {
				c.onEvent(event, eventName, path, filePath);
			}
		}
	}

	protected String getEventName(int event) {
		// Only exact single codes match, so a code that is not listed falls to default; for
		// example 5 gives "UNKNOWN_5".
		switch (event) {
		case FileObserver.ACCESS:
			return "ACCESS";
		case FileObserver.ATTRIB:
			return "ATTRIB";
		case FileObserver.CLOSE_NOWRITE:
			return "CLOSE_NOWRITE";
		case FileObserver.CLOSE_WRITE:
			return "CLOSE_WRITE";
		case FileObserver.CREATE:
			return "CREATE";
		case FileObserver.DELETE:
			return "DELETE";
		case FileObserver.DELETE_SELF:
			return "DELETE_SELF";
		case FileObserver.MODIFY:
			return "MODIFY";
		case FileObserver.MOVE_SELF:
			return "MOVE_SELF";
		case FileObserver.MOVED_FROM:
			return "MOVED_FROM";
		case FileObserver.MOVED_TO:
			return "MOVED_TO";
		case FileObserver.OPEN:
			return "OPEN";
		case 32768:
			return "WATCH_REMOVED";
		default:
			return "UNKNOWN_" + event;
		}
	}

}
