/*
 * Parses hand-built multipart/form-data bodies through ViewMeta.getHttpAttributes, once with the
 * file-based and once with the memory-based processor. Text fields land in the input DataSet. A
 * file field's value there is the uploaded file name, while the content is kept by the processor,
 * either as a file in its base directory or in memory. That content is read back by field name and
 * index.
 */
package fenlevex.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.http.multipart.FileBasedMultipartProcessor;
import fenlevex.http.multipart.MemoryBasedMultipartProcessor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

class HttpAttributesTest
{
	static ViewMeta uploadView()
	{
		// Each part opens with two dashes and the boundary, its headers end with a blank line, and
		// the closing boundary carries two more dashes; XB must match the boundary in the content
		// type.
		String body = "--XB\r\n"
				+ "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
				+ "hello\r\n"
				+ "--XB\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n"
				+ "file-body\r\n"
				+ "--XB--\r\n";
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
		req.setContentType("multipart/form-data; boundary=XB");
		req.setContent(body.getBytes(StandardCharsets.UTF_8));
		// The servlet context and response are fresh mocks; only the request carries data.
		return new ViewMeta(new MockServletContext(), req, new MockHttpServletResponse());
	}

	@Test
	void uploadLandsInBaseDirectory(@TempDir Path dir) throws Exception
	{
		ViewMeta view = uploadView();
		view.getHttpAttributes(new FileBasedMultipartProcessor(dir.toString()));
		assertEquals("file-body", Files.readString(dir.resolve("a.txt")));
		assertEquals("hello", view.getInputDataSet().getText("title"));
		assertEquals("a.txt", view.getInputDataSet().getText("upload"));
	}

	@Test
	void twoUploadsOfTheSameFileNameAreBothKept(@TempDir Path dir) throws Exception
	{
		// Both parts share field name upload and file name a.txt, so the second would collide with
		// the first on disk unless the processor keeps them apart.
		String body = "--XB\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n\r\n"
				+ "first\r\n"
				+ "--XB\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n\r\n"
				+ "second\r\n"
				+ "--XB--\r\n";
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
		req.setContentType("multipart/form-data; boundary=XB");
		req.setContent(body.getBytes(StandardCharsets.UTF_8));
		FileBasedMultipartProcessor processor = new FileBasedMultipartProcessor(dir.toString());
		new ViewMeta(new MockServletContext(), req, new MockHttpServletResponse()).getHttpAttributes(processor);
		// Index 0 and 1 select the first and second part of the same field in body order, and each
		// must still hold its own content.
		for (int i = 0; i < 2; i++)
		{
			try (InputStream in = processor.getInputStream("upload", i))
			{
				assertEquals(i == 0 ? "first" : "second", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	void uploadLandsInMemory() throws Exception
	{
		MemoryBasedMultipartProcessor processor = new MemoryBasedMultipartProcessor();
		uploadView().getHttpAttributes(processor);
		// The in-memory content is read by field name and part index 0, with no directory
		// involved.
		try (InputStream in = processor.getInputStream("upload", 0))
		{
			assertEquals("file-body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
