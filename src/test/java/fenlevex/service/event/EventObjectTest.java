package fenlevex.service.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class EventObjectTest
{
	@Test
	void aRequestThatIsNotWrappedIsCopiedAtSetRequest()
	{
		// as the security manager hands it on for a skipped URL
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/page.jsp");
		req.addParameter("q", "v1");
		EventObject event = new EventObject();
		event.setRequest(req);
		// the container reuses the request for the next call
		req.removeAllParameters();
		req.setMethod("GET");

		HttpServletRequest copy = event.getRequest();
		assertEquals("v1", copy.getParameter("q"));
		assertEquals("v1", copy.getParameterValues("q")[0]);
		assertEquals("POST", copy.getMethod());
		assertEquals("http://localhost/page.jsp", copy.getRequestURL().toString());
	}
}
