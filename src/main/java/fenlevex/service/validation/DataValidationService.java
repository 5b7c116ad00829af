package fenlevex.service.validation;

import fenlevex.http.ValidationException;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * 폼 단위 입력값 검증 서비스. (bean id : coreview.validator, optional)
 */
public interface DataValidationService
{
	/**
	 * formName 의 검증 규칙으로 model(DataSet 또는 JavaBean)을 검사한다.
	 * @throws ValidationException 검증에 실패한 경우
	 */
	public void validate(String formName, Object model) throws ValidationException;

	/**
	 * formName 의 검증 규칙을 브라우저에서 쓸 JavaScript 로 출력한다.
	 */
	public void generateJS(String formName, PrintWriter pw) throws IOException;
}
