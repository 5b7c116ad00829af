package coreview.sample;

import coreview.control.Command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 샘플 사이트맵의 command-class. 화면 처리 전에 request 속성 sample.preTask 를 남긴다.
 */
public class SampleCommand extends Command
{
	public void preTask(HttpServletRequest req, HttpServletResponse resp)
	{
		req.setAttribute("sample.preTask", getClass().getName());
	}

	public void postTask(HttpServletRequest req, HttpServletResponse resp)
	{
	}
}
