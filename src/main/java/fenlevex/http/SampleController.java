package fenlevex.http;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.log.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebController 사용 예. web.xml 에 /sample/* 로 매핑하고 init-param 으로
 * jsp.directory 와 view 이름(list)의 페이지를 지정한다.
 * <ul>
 * <li>/sample/ : list 로 redirect</li>
 * <li>/sample/list : BLD samples/itemList 를 실행하고 view "list" 로 forward</li>
 * <li>/sample/list.json : 같은 결과를 JSON 으로 출력</li>
 * <li>/sample/detail?name=.. : name 이 없으면 예외를 던져 onError 로 처리</li>
 * </ul>
 */
public class SampleController extends WebController
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "<f:SampleController> ";

	public void index(HttpServletRequest req, HttpServletResponse resp, ViewMeta view)
	{
		view.setRedirectUrl(req.getContextPath() + req.getServletPath() + "/list");
	}

	public void list(HttpServletRequest req, HttpServletResponse resp, ViewMeta view) throws ResourceException, IOException
	{
		DataSet output = executeBL("samples/itemList", view.getInputDataSet());
		view.setAttribute("output", output.toList());
		if (req.getPathInfo().endsWith(".json"))
		{
			view.printJSON();
			printJson(req, resp, view);
			return;
		}
		view.setViewName("list");
	}

	public void detail(HttpServletRequest req, HttpServletResponse resp, ViewMeta view) throws ResourceException
	{
		String name = req.getParameter("name");
		if (name == null || name.length() == 0)
		{
			throw new IllegalArgumentException("name parameter is required");
		}
		DataSet input = new DataSet();
		input.put("keyword", name);
		view.setAttribute("output", executeBL("samples/itemList", input).toList());
		view.setViewName("list");
	}

	@Override
	protected boolean onError(HttpServletRequest req, HttpServletResponse resp, String methodName, Throwable e)
			throws ServletException, IOException
	{
		Logger.err.println(LOG_ID + methodName + " error. " + e.getMessage());
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		return true;
	}
}
