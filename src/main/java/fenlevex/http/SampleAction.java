/*
 * Runs the samples/itemList business logic on the view's input DataSet, exposes the rows as
 * "output", and picks the JSP to render.
 */
package fenlevex.http;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

/**
 * DynamicClassWebController 로 이름으로 불리는 클래스의 예.
 * /dynamic/fenlevex.http.sampleAction/list 로 호출한다.
 */
public class SampleAction
{
	public void list(ViewMeta view) throws ResourceException
	{
		DataSet output = new InteractionBean().execute("samples/itemList", view.getInputDataSet());
		view.setAttribute("output", output.toList());
		view.setViewPage("/WEB-INF/sample/list.jsp");
	}
}
