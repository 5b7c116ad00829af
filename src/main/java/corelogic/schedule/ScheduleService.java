/*
 * Cron-like daemon that keeps named ScheduleInfo entries in a map and checks them about once a
 * minute from the selector pool. Entries come from a crontab text file, where an optional '#id'
 * line names the schedule line after it, or from callers registering lines directly. File entries
 * get keys prefixed with FILE_BASE_SCHEDULE_PREFIX, so a reload replaces them without touching the
 * others. setCrontabFilePath must come before startService, which loads the file and queues the
 * service; each runSelectJob reloads the file when its modification time advances, then runs the
 * matching entries.
 */
package corelogic.schedule;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.io.SmartFile;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.AbstractService;
import fenlevex.service.UserDaemonService;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScheduleService extends UserDaemonService implements Selector {
	/**
	 * Modification time of the crontab as of the last load; runSelectJob reloads when the file is
	 * newer.
	 */
	private long lastFileChanged = -1;
	private String crontabFilePath;
	public static String FILE_BASE_SCHEDULE_PREFIX = "fileBaseSchedule:";

	private Map<String, ScheduleInfo> scheduleInfoMap = new HashMap<String, ScheduleInfo>();

	public void setCrontabFilePath(String crontabFilePath) {
		// The argument goes through Configuration.getSystemValue before it is used as a path.
		this.crontabFilePath = Configuration.getSystemValue(crontabFilePath);
		File f = new File(this.crontabFilePath);
		if (!f.exists()) {
			Logger.warn.println("<ScheduleService> crontab file is not exist. "
					+ this.crontabFilePath);
			return;
		}
		lastFileChanged = f.lastModified();
	}

	public void startService() throws Exception {
		status = AbstractService.STARTING;
		load();

		status = AbstractService.RUNNING;
		CoreApplication.getInstance().getSelectorPool().addSelector(this);
	}

	public void stopService() {
		status = AbstractService.STOPPED;
	}

	public void clearAllSchedule(boolean saveFile) {
		// With saveFile the crontab is emptied as well; the map is cleared of every entry,
		// including ones registered with an instance.
		if (saveFile) {
			SmartFile sf = new SmartFile(crontabFilePath);
			sf.setContent("");
		}
		scheduleInfoMap.clear();
	}

	public void clearFileBaseSchedule() {
		Iterator<String> iter = scheduleInfoMap.keySet().iterator();
		// Keys are gathered first and removed afterwards, because removing through the map while
		// iterating its key set would throw ConcurrentModificationException.
		List<String> fileBaseEventList = new ArrayList<String>();
		String key;
		while (iter.hasNext()) {
			key = iter.next();
			if (key.startsWith(FILE_BASE_SCHEDULE_PREFIX)) {
				fileBaseEventList.add(key);
			}
		}

		int ic = fileBaseEventList.size();
		for (int i = 0; i < ic; i++) {
			scheduleInfoMap.remove(fileBaseEventList.get(i));
		}
	}

	/**
	 * With saveFile, rewrites the file without the '#id' line and the schedule line after it and
	 * leaves the map alone, so the entry goes only when a later reload rebuilds the file-based
	 * entries; it returns true even if nothing matched. Without saveFile it removes the key
	 * directly, which for file entries must include FILE_BASE_SCHEDULE_PREFIX.
	 */
	public boolean unregistScheduleTextInfo(String id, boolean saveFile) {
		if (saveFile) {
			SmartFile sf = new SmartFile(crontabFilePath);
			BufferedReader br = null;
			StringBuffer newTxt = new StringBuffer();
			try {
				br = sf.getBufferedReader();
				String scheduleId = null;
				int count = 0;
				while (br.ready()) {
					String line = br.readLine();
					// Lines are dropped while the pending id equals the target and fewer than two
					// have been dropped, e.g. "#job1" and the line after it; any other line,
					// including a '#' line with another id, resets the state and is kept.
					if (scheduleId == null && line.indexOf("#") == 0) {
						scheduleId = line.substring(1).trim();
					}

					if (scheduleId != null && scheduleId.equals(id)
							&& count < 2) {
						// #id 행과 그 다음 스케줄 정보 행을 제거한다.
						count++;
					} else {
						count = 0;
						scheduleId = null;
						newTxt.append(line).append("\n");
					}
				}
			} catch (IOException ioe) {
			} finally {
				StreamUtil.closeStream(br);
			}

			sf.setContent(newTxt.toString());
			return true;
		} else {
			Object result = scheduleInfoMap.remove(id);
			if (result != null)
				return true;
		}
		return false;
	}

	/**
	 * Returns false for null, blank or comment lines; a null id makes the trimmed line its own
	 * key. With saveFile the pair is only appended to the crontab and parsed at the next load;
	 * otherwise the line is parsed now and replaces any entry under the same id.
	 */
	public boolean registScheduleInfo(String id, String line, boolean saveFile, Object instance)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		if (line == null)
			return false;
		line = line.trim();
		if (line.indexOf('#') == 0 || line.length() == 0)
			return false;

		Logger.info
			.println("<ScheduleService> regist " + line);

		if (id == null)
			id = line;

		if (saveFile) {
			SmartFile sf = new SmartFile(crontabFilePath);
			sf.appendContent("#" + id + "\n");
			sf.appendContent(line + "\n");
		} else {
			long startExecuteTime = -1;
			long endExecuteTime = -1;

			// Runs of spaces are collapsed so each item is one field: min hour dayOfMonth month
			// dayOfWeek, an optional bracketed time span, class#method, then arguments; e.g. "0 9
			// * * 1-5 a.B#run x" gives the command a.B#run and params {"x"}.
			line = StringUtil.replaceRecursive(line, "  ", " ");
			String[] items = StringUtil.split(line, " ");
			String min = items[0];
			String hour = items[1];
			String dayOfMon = items[2];
			String month = items[3];
			String dayOfWeek = items[4];
			int idxGap = 0;
			boolean isOnlyOneExecute = false;

			// The bracketed field shifts the command one place right. Without '~' its single time
			// is the start and the entry runs only once; with '~' the sides set start and end, and
			// an empty side fails hasLength and leaves that bound at -1.
			if (items[5].indexOf("[") == 0) {
				// 스케줄 수행시, 시작시간과 종료시간을 설정한 경우
				// ex) [yyyyMMddHHmmss~yyyyMMddHHmmss] 클래스명#메소드명
				idxGap = 1;
				String timeInfo = items[5].substring(1, items[5].length() - 1);
				String[] timeItems = StringUtil.split(timeInfo, "~");
				if (StringUtil.hasLength(timeItems[0])) {
					startExecuteTime = DateTime.getTime(timeItems[0],
							"yyyyMMddHHmmss");
				}
				if (timeItems.length == 1) {
					isOnlyOneExecute = true;
				} else {
					if (StringUtil.hasLength(timeItems[1])) {
						endExecuteTime = DateTime.getTime(timeItems[1],
								"yyyyMMddHHmmss");
					}
				}
			}
			String command = items[5 + idxGap];
			Object[] params = null;
			int startIdx = 6 + idxGap;
			// The remaining fields are passed as String arguments; with none, an empty array is
			// used.
			if (items.length > startIdx) {
				int paramCount = items.length - startIdx;
				params = new Object[paramCount];
				for (int k = 0; k < params.length; k++) {
					params[k] = items[k + startIdx];
				}
			} else {
				params = new Object[0];
			}

			ScheduleInfo info;
			try
			{
				if(instance == null)
    				info = new ScheduleInfo(min, hour, dayOfMon, month,
    										dayOfWeek, command, params);
    			else
    				info = new ScheduleInfo(min, hour, dayOfMon, month,
                                            dayOfWeek, command, params, instance);
			} catch(ClassNotFoundException cne)
			{
				throw cne;
			}
			info.setStartExecuteTime(startExecuteTime);
			info.setEndExecuteTime(endExecuteTime);
			info.setOnlyOneExecute(isOnlyOneExecute);
			scheduleInfoMap.put(id, info);
		}
		return true;
	}

	public boolean registScheduleTextInfo(String id, String line, boolean saveFile)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		return registScheduleInfo(id, line, saveFile, null);
	}
	
	public boolean registScheduleInstanceInfo(String id, String line, boolean saveFile, Object instance)
        throws InstantiationException, IllegalAccessException,
        ClassNotFoundException {
    return registScheduleInfo(id, line, saveFile, instance);
}

	/**
	 * File-based entries are cleared before reading so deleted lines disappear on reload. An '#id'
	 * line names the next line, and a line without one is keyed by its own text; a '#' line right
	 * after an id line is taken as the schedule line, registers nothing, and resets the id.
	 */
	private void load() throws Exception {
		Logger.info.println("<ScheduleService> crontab file:"
				+ crontabFilePath);
		SmartFile sf = new SmartFile(crontabFilePath);
		BufferedReader br = null;

		String scheduleId = null;
		try {
			br = sf.getBufferedReader();
			clearFileBaseSchedule();
			while (br.ready()) {
				String line = br.readLine();
				if (scheduleId == null && line.indexOf("#") == 0) {
					scheduleId = line.substring(1).trim();
				} else {
					if (scheduleId == null)
					{
					    scheduleId = line;
					}
					try {
						registScheduleTextInfo(FILE_BASE_SCHEDULE_PREFIX + scheduleId, line, false);
					} catch (Exception e) {
						// a wrong line is skipped; the lines after it are still registered
						Logger.err.println("<f:ScheduleService> crontab line skipped: " + line, e);
					}
					scheduleId = null;
				}
			}
		} catch (FileNotFoundException fe) {
			Logger.err.println("<ScheduleService> crontab file not found:" + sf.getAbsolutePath());
		} catch (IOException ioe) {
			Logger.err.println("<ScheduleService> crontab file:"
					+ sf.getAbsolutePath(), ioe);
		} finally {
			StreamUtil.closeStream(br);
		}

		// Recorded after the read whatever the outcome, so the next reload waits for a newer
		// modification time.
		lastFileChanged = sf.lastModified();
	}

	/**
	 * Returns the wait in milliseconds before the next call: -1 once the service is not running,
	 * 60000 while the file is missing (no entries run then, not even ones registered directly),
	 * otherwise the time to the next whole minute.
	 */
	public long runSelectJob() throws InterruptedException {
		if (status != AbstractService.RUNNING)
			return -1;

		File f = new File(crontabFilePath);
		if (!f.exists()) {
			return 60000;
		}

		if (lastFileChanged < f.lastModified()) {
			try {
				load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Calendar rightNow = Calendar.getInstance();
		int min = rightNow.get(Calendar.MINUTE);
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int dayOfMon = rightNow.get(Calendar.DAY_OF_MONTH);
		// Calendar months start at 0 and DAY_OF_WEEK at 1 for Sunday, so both are shifted to
		// crontab numbering: months 1 to 12 and Sunday as 0.
		int month = rightNow.get(Calendar.MONTH) + 1;
		int dayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK) - 1;
		try {
			// 그 시점에 Schedule대로 프로세스 실행
			Collection<ScheduleInfo> c = scheduleInfoMap.values();
			for (ScheduleInfo info : c) {
				if (info.isOntime(min, hour, dayOfMon, month, dayOfWeek)) {
					info.run();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 다음 분의 시작 시점까지 대기한다(1분단위 간격으로 정렬한다)
		Calendar c = Calendar.getInstance();
		// Adding a minute, removing the seconds and truncating the milliseconds aims at the next
		// minute's start, e.g. at 10:15:42.300 the target is 10:16:00.000 and the wait about 17700
		// ms.
		c.add(Calendar.MINUTE, 1);
		c.add(Calendar.SECOND, -1 * c.get(Calendar.SECOND));
		long nextWaitTime = (c.getTimeInMillis() / 1000 * 1000)
				- System.currentTimeMillis();
		return nextWaitTime;
	}
}
