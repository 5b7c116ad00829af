package corelogic.servlet.command.cmd;

import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

/**
 * 직전 Command에서 명령 수행결과중 요청조건 필터를 적용함.
 * <BR/>
 * [-v][-c:{column-index }][-mark] {문자열} [{문자열}]
 * <BR/>-v : 문자열이 없는 경우만 골라서 보여줌.
 * <BR/>-c:{column-index } : 지정한 컬럼에 대해서만 필터를 함. (구분자: COL_DELIMITER)
 * <BR/>-mark : 문자열을 골라서 강조함.
 * <BR/>사용예) ps | grep java | grep policy | grep crf-policy | grep org.apache.catalina.connector.CoyoteAdapter
 *           ps | grep -c:1 java
 */
public class GrepCmd extends FrameworkCommand {

	private boolean exceptionMode = false;
	private int columnIndex = -1;
	private boolean markMode = false;
	
	public GrepCmd() {
		super();
	}
	
	@Override
	public void setOptions(String[] options) {
		super.setOptions(options);
		if(options.length > 1) {
			for(String option : options) {
				if(option.indexOf("-c:") == 0) {
					String[] items = StringUtil.split(option, ":");
					columnIndex = Integer.parseInt(items[1]);
				} else if("-v".equals(option)) {
					exceptionMode = true;
				} else if("-mark".equals(option)) {
					markMode = true;
				}
			}
		}
	}

	@Override
	public void println(String msg) {
		
		
		if(this.isHelpMode) {
			nextCommand.println("사용법: grep {문자열}");
			nextCommand.println(" 해당 문자열만 골라서 보여줌.");
			nextCommand.println("사용법: grep -v {문자열}");
			nextCommand.println(" 해당 문자열이 없는 경우만 골라서 보여줌.");
			nextCommand.println("사용법: grep -mark {문자열}");
			nextCommand.println(" 해당 문자열만 골라서 강조.");
			return;
		}
		int p = -1;
		
		if(this.columnIndex > 0) {
			
			String[] items = StringUtil.split(msg, COL_DELIMITER);
			
			for(String text : options) {
				if(!text.startsWith("-")) {
					// a line without that column does not match
					p = this.columnIndex < items.length ? items[this.columnIndex].indexOf(text) : -1;
					if(p >= 0) {
						break;
					}
				}
			}
		} else {
			
			for(String text : options) {
				if(!text.startsWith("-")) {
					p = msg.indexOf(text);
					if(p >= 0) {
						break;
					}
				}
			}
		}
		
		if(markMode) {
	
			if((exceptionMode && p < 0) || (!exceptionMode && p >= 0)) {
				nextCommand.println(ROW_STRONG + msg);
			} else {
				nextCommand.println(msg);
			}
		} else {
			if((exceptionMode && p < 0) || (!exceptionMode && p >= 0)) {
				nextCommand.println(msg);
			}
		}
		
	}
}
