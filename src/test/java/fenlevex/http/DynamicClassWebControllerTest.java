package fenlevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

class DynamicClassWebControllerTest
{
	@Test
	void classNamedInPathIsCalled() throws Exception
	{
		WebTestApp.start();
		DynamicClassWebController controller = new DynamicClassWebController();
		controller.init(new MockServletConfig("dynamic"));
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/dynamic/fenlevex.http.sampleAction/list");
		req.setServletPath("/dynamic");
		req.setPathInfo("/fenlevex.http.sampleAction/list");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		controller.service(req, resp);
		assertEquals("/WEB-INF/sample/list.jsp", resp.getForwardedUrl());
		assertEquals(3, ((List) req.getAttribute("output")).size());
	}
}
