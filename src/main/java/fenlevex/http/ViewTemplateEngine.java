package fenlevex.http;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 주어진 뷰 이름으로 응답 화면을 처리하는 템플릿 엔진.
 *
 */
public interface ViewTemplateEngine {
    void process(String viewName, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws IOException;
}
