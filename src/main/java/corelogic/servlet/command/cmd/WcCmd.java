/*
 * Counts input lines containing the word in options[0], counting each line at most once, and at
 * end prints the total followed by the bracketed word, e.g. 2 [err].
 */
package corelogic.servlet.command.cmd;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

public class WcCmd extends FrameworkCommand {
	private String findWord;
	private int count = 0;
	
	@Override
	public void println(String msg) {
		findWord = options[0];
		if (msg.indexOf(findWord) >= 0) count++;
	}	

	@Override
	public void end() {
		nextCommand.println(count +" ["+findWord+"]");
	}
	
}
