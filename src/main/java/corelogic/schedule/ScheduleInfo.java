/*
 * Holds one crontab-style entry: five time fields turned into bracketed lists of allowed numbers,
 * plus a reflective call target wrapped in a ScheduleJobRunner. The scheduler loop calls isOntime
 * with the current minute, hour, day, month and weekday, and calls run when it matches. Optional
 * start and end times, a run-once flag and a run-at-load marker (a '*' before the command) adjust
 * that check. run clears the load marker and, for run-once entries, turns the entry off for good.
 */
package corelogic.schedule;

import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

public class ScheduleInfo {
	/**
	 * Each time field is null for '*', meaning any value, or a string such as "[0][15][30]" built
	 * by getData.
	 */
	private String min;
	private String hour;
	private String dayOfMon;
	private String month;
	private String dayOfWeek; // 0~6(Sunday=0)
	private String exeCommand;
	private String className;
	private String methodName;
	private ScheduleJobRunner runner;

	/**
	 * Set by a leading '*' on the command; makes the first isOntime true at any time and the first
	 * run synchronous.
	 */
	private boolean isServerLoadStart = false;
	/**
	 * Epoch milliseconds; zero or below means no bound.
	 */
	private long startExecuteTime = -1;
	private long endExecuteTime = -1;
	private boolean isOnlyOneExecute = false;
	/**
	 * Cleared after a run-once entry has run, after which isOntime is always false.
	 */
	private boolean isWorking = true;

	public ScheduleInfo(String min, String hour, String dayOfMon, String month,
			String dayOfWeek, String exeCommand, Object[] params, Object instance)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		initialize(min, hour, dayOfMon, month, dayOfWeek, exeCommand, params,
				instance);
	}

	public ScheduleInfo(String min, String hour, String dayOfMon, String month,
			String dayOfWeek, String exeCommand, Object[] params)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		initialize(min, hour, dayOfMon, month, dayOfWeek, exeCommand, params,
				null);
	}

	private void initialize(String min, String hour, String dayOfMon,
			String month, String dayOfWeek, String exeCommand, Object[] params,
			Object instance) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		this.min = getData(min);
		this.hour = getData(hour);
		this.dayOfMon = getData(dayOfMon);
		this.month = getData(month);
		this.dayOfWeek = getData(dayOfWeek);
		this.exeCommand = exeCommand.trim();
		if (this.exeCommand.indexOf("*") == 0) {
			// 서버 스케쥴 시작시 메소드 실행
			isServerLoadStart = true;
			this.exeCommand = this.exeCommand.substring(1);
		}
		// The part before '#' names the class and the part after it the method.
		String[] items = StringUtil.split(this.exeCommand, "#");
		methodName = items[1];
		// When an instance is supplied, the class part of the command is ignored and className
		// comes from the instance.
		if (instance == null) {
			// The class needs an accessible no-argument constructor.
			instance = Class.forName(items[0]).newInstance();
		}
		className = instance.getClass().getName();

		runner = new ScheduleJobRunner(instance, methodName, params);
	}

	/**
	 * 실행시작시간을 설정한다.
	 * 
	 * @param startExecuteTime
	 */
	public void setStartExecuteTime(long startExecuteTime) {
		this.startExecuteTime = startExecuteTime;
	}

	/**
	 * 실행종료시간을 설정한다.
	 * 
	 * @param endExecuteTime
	 */
	public void setEndExecuteTime(long endExecuteTime) {
		this.endExecuteTime = endExecuteTime;
	}

	public void setOnlyOneExecute(boolean isOnlyOneExecute) {
		this.isOnlyOneExecute = isOnlyOneExecute;
	}

	public void run() {
		Logger.debug.println("<Scheduler> execute "+className + "#" + methodName);

		// Only the load-time run is executed inline on the calling thread; every later run is
		// queued in the selector pool.
		boolean isAsync = true;
		if (isServerLoadStart) {
			isAsync = false;
			isServerLoadStart = false;
		}

		runner.invoke(isAsync);

		if (isOnlyOneExecute) {
			isWorking = false;
		}
	}

	public boolean isOntime(int min, int hour, int dayOfMon, int month,
			int dayOfWeek) {
		if (!isWorking) {
			return false;
		}
		if (isServerLoadStart) {
			return true;
		}

		// 특정기간에만 실행할 경우를 처리
		long currentTime = 0;
		// With a start time nothing runs before it; a run-once entry then matches at any minute,
		// so it fires at the first check after the start time and run then disables it.
		if (startExecuteTime > 0) {
			currentTime = System.currentTimeMillis();
			if (currentTime < startExecuteTime) {
				return false;
			}
			if (isOnlyOneExecute) {
				return true;
			}
		}
		if (endExecuteTime > 0) {
			// The clock is read at most once, so both bounds are compared against the same
			// instant.
			if (currentTime == 0) {
				currentTime = System.currentTimeMillis();
			}
			if (currentTime > endExecuteTime) {
				return false;
			}
		}

		// The bracketed lookup matches whole numbers only, e.g. minute 5 against "[0][5][10]"
		// finds "[5]", while "[15]" alone would not match it.
		if (this.min != null && this.min.indexOf("[" + min + "]") < 0) {
			return false;
		}
		if (this.hour != null && this.hour.indexOf("[" + hour + "]") < 0) {
			return false;
		}
		if (this.dayOfMon != null
				&& this.dayOfMon.indexOf("[" + dayOfMon + "]") < 0) {
			return false;
		}
		if (this.month != null && this.month.indexOf("[" + month + "]") < 0) {
			return false;
		}
		if (this.dayOfWeek != null
				&& this.dayOfWeek.indexOf("[" + dayOfWeek + "]") < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Fields are comma lists of single values, ranges and step items, e.g. "1-3,7" gives
	 * "[1][2][3][7]".
	 */
	private static String getData(String data) {
		if ("*".equals(data)) {
			return null;
		}

		StringBuffer buf = new StringBuffer();
		// 스캔
		String[] items = StringUtil.split(data, ",");
		for (String item : items) {
			if (item.indexOf("*/") == 0) {
				int div = Integer.parseInt(item.substring(2));
				for (int i = 0; i < 60; i++) {
					if (i % div == 0) {
						buf.append("[").append(i).append("]");
					}
				}
			} else {
				int[] result = getAreaData(item);
				for (int num : result) {
					buf.append("[").append(num).append("]");
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Turns "n" into {n} and "a-b" into every value from a to b, e.g. "3-5" gives {3,4,5}; a
	 * reversed range such as "5-3" (size -1) or more than one dash throws RuntimeException.
	 */
	private static int[] getAreaData(String fromTo)
			throws NumberFormatException {
		String[] items = StringUtil.split(fromTo, "-");
		if (items.length == 1) {
			// 단일 값 처리
			return new int[] { Integer.parseInt(fromTo) };
		} else if (items.length != 2) {
			throw new RuntimeException("format error " + fromTo);
		}

		int startNum = Integer.parseInt(items[0]);
		int endNum = Integer.parseInt(items[1]);
		int size = endNum - startNum + 1;
		if (size < 1) {
			throw new RuntimeException("format error " + fromTo);
		}

		int[] result = new int[size];
		int seq = 0;
		for (int i = startNum; i <= endNum; i++) {
			result[seq] = i;
			seq++;
		}
		return result;
	}
}
