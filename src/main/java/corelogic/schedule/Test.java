/*
 * Sample targets for schedule lines: methods taking zero, one and two string arguments, each only
 * writing a debug log line.
 */
package corelogic.schedule;

import fenlevex.log.Logger;

public class Test {
	public void test() {
		Logger.debug.println("corelogic.schedule.Test  invoke test method");
	}

	public void test2(String param) {
		Logger.debug
				.println("corelogic.schedule.Test  invoke test2 method. param1 :"
						+ param);
	}

	public void test3(String param, String param2) {
		Logger.debug
				.println("corelogic.schedule.Test  invoke test2 method. param1 :"
						+ param + " param2:" + param2);
	}
}
