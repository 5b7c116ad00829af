package coreview.control;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UIFilter 가 화면 처리 전후에 실행하는 Command.
 * 응답을 commit 하면 이후 처리가 중단된다.
 */
public interface ICommand
{
	public void preTask(HttpServletRequest req, HttpServletResponse resp) throws Exception;

	public void postTask(HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
