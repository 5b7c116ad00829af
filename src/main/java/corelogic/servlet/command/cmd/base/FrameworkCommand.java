package corelogic.servlet.command.cmd.base;

/**
 * <pre>
 * 클래스 명  : FrameworkCommand
 * Description : 공통 명령어 루틴에 대한 기본 정의
 * </pre>
 */
public abstract class FrameworkCommand {

	protected String ROW_STRONG                  = "^STR";    // 강조 데이터의 경우 결과에서 이 표현을 잡아 STRONG을 지정한다.
	protected String COL_DELIMITER               = "\t_\t";   // COL 에 대한 기준 값을 지정한다.
	
	protected FrameworkCommand nextCommand;
	protected String options[];
	protected TerminalSession session;
	protected boolean isHelpMode = false;

	/**
	 * <pre>
	 * 설명     : 다음 이동될 COMMAND 를 등록
	 * </pre>
	 * @param cmd FrameworkCommand
	 */
	public void setNextFrameworkCommand(FrameworkCommand cmd) {
		nextCommand = cmd;
	}

	/**
	 * <pre>
	 * 설명     : 입력된 OPTION 에 대한 설정을 구현한다. 첫 옵션이 --help 이면 도움말 모드로 지정한다.
	 * </pre>
	 * @param options String[]
	 */
	public void setOptions(String[] options) {
		this.options = options;
		
		if(options != null && options.length > 0 && "--help".equals(options[0]))
			isHelpMode = true;
	}	
	
	/**
	 * <pre>
	 * 설명     : 현재 세션 정보를 셋팅한다.
	 * </pre>
	 * @param session TerminalSession
	 */
	public void setTerminalSession(TerminalSession  session) {
		this.session = session;
	}		
	
	/**
	 * <pre>
	 * 설명     : 현재 Session 에 대한 Update가 있는 경우 True를 반환한다.
	 * </pre>
	 * @return boolean
	 */
	public boolean isStateful() {
		return false;
	}
	
	/**
	 * <pre>
	 * 설명     : 라인단위로 프린트 해야 하는 경우 사용되는 함수
	 * </pre>
	 */
	abstract public void println(String val);	
	
	/**
	 * <pre>
	 * 설명     : 실행된 명령어에 대한 종료를 처리한다.
	 * </pre>
	 */
	public void end() {
		
		if(nextCommand != null) {
			nextCommand.end();
		}
		
	}	
	
	
}
