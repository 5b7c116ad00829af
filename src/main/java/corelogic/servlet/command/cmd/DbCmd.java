/*
 * Reports connection pool statistics held by ConnectionInfo: list prints a header and one
 * delimited row per pool, and trace prints the stack traces recorded for one named pool.
 */
package corelogic.servlet.command.cmd;

import fenlevex.db.jdbc.ConnectionInfo;
import fenlevex.util.DateTime;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.util.List;

/**
 * 현재 등록되어 있는 DBConnection list를 나열함.
 * <BR/>사용법 [list | trace {connectionName}]
 */
public class DbCmd extends FrameworkCommand {
	
	public DbCmd() {
		super();
	}
	
	@Override
	public void println(String msg) {
		
		// Missing arguments or any exception from a subcommand go to stderr and end in "command
		// error".
		try {
			if("list".equals(options[0])) {
				this.listDbConnection();
				return;
			} else if("trace".equals(options[0])) {
				this.traceDbConnection();
				return;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		nextCommand.println("command error");
	}

	private void listDbConnection() {
		ConnectionInfo[] infos = ConnectionInfo.getConnectionInfoArray();
		nextCommand.println("name" + COL_DELIMITER +
				"currentSize" + COL_DELIMITER +
				"maxSize" + COL_DELIMITER +
				"maxSize time" + COL_DELIMITER +
				"currentUseSize");
		for(ConnectionInfo c : infos) {
			nextCommand.println(c.getName() + COL_DELIMITER + 
					c.getCurrentSize() + COL_DELIMITER +
					c.getMaxSize() + COL_DELIMITER + 
					DateTime.getString(c.getMaxSizeDatetime(), "yyyy-MM-dd HH:mm:ss") + COL_DELIMITER + 
					c.getCurrentUseSize());
		}

	}

	private void traceDbConnection() {
		String poolName = options[1];
		ConnectionInfo c = ConnectionInfo.getConnectionInfo(poolName);

		// Each recorded trace is printed prefixed with the pool name, forming a two-column row.
		List<StringBuffer> list = c.getStackTraceStringBufferList();
		for(StringBuffer buf : list) {
			nextCommand.println(c.getName() + COL_DELIMITER + buf.toString());
		}
	}
}
