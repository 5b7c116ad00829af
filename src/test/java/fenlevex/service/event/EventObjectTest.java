package fenlevex.service.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class EventObjectTest
{
	@Test
	void aRequestThatIsNotWrappedIsCopiedAtSetRequestButItsParametersAreLeftToItsServlet()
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
		// reading them would use up a posted body before its servlet reads it
		assertNull(copy.getParameter("q"));
		assertNull(copy.getParameterValues("q"));
		assertEquals("POST", copy.getMethod());
		assertEquals("http://localhost/page.jsp", copy.getRequestURL().toString());
	}
}
