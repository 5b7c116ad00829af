/*
 * Calls a method by reflection and prints the result's text, any exception text, and then "process
 * complete." The class and method come either from one "Class#method" option or from two separate
 * options.
 */
package corelogic.servlet.command.cmd;

import fenlevex.util.ReflectUtil;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

public class RunCmd extends FrameworkCommand {

	private String className = null;
	private String methodName = null;

	@Override
	public void setOptions(String[] options) {
		super.setOptions(options);
		if (options == null)
			return;
		if (options.length == 1) {
			String param = options[0];
			if (StringUtil.hasLength(param) == false)
				return;
			// p < 1 rejects both a missing "#" (-1) and a leading one such as "#m" (0), leaving
			// the fields null.
			int p = param.indexOf("#");
			if (p < 1)
				return;
			this.className = param.substring(0, p);
			this.methodName = param.substring(p + 1);

		} else if (options.length == 2) {
			this.className = options[0];
			this.methodName = options[1];
		}
	}

	@Override
	public void println(String msg) {
		// Without a parsed method name, nothing is printed at all, not even the completion line.
		if (!StringUtil.hasLength(methodName) ){
			return;
		}
		
		try {
			Object result = ReflectUtil.invoke(className, methodName, null);
			if (result != null) {
				nextCommand.println(result.toString());
			}
		} catch (Exception e) {
			nextCommand.println(e.toString());
		}finally{
			// Printed from finally, so it follows both a result and an exception message.
			nextCommand.println("process complete.");
		}
	}

	public String test() {
		return "z";
	}

}
