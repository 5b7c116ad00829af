/*
 * Checks that UrlValidator accepts an address only when its scheme is one of those given,
 * including a host with a port and a query string.
 */
package fenlevex.http.validate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UrlValidatorTest
{
	@Test
	void addressWithAnAllowedSchemeIsValid()
	{
		UrlValidator validator = new UrlValidator(new String[] { "http", "https" });
		assertTrue(validator.isValid("https://example.com/board/list?page=2"));
		assertTrue(validator.isValid("http://localhost:8080/"));
		assertFalse(validator.isValid("ftp://example.com/file.txt"));
	}
}
