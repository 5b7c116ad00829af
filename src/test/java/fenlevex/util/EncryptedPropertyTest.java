/*
 * Runs fenlevex.util.Test.main, captures the "z=" line it prints to standard error, and puts that
 * value into a started application as an encrypted dbPassword property. The test passes when the
 * application decrypts it to the placeholder text.
 */
package fenlevex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.CoreApplication;
import fenlevex.service.ServicesTestApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EncryptedPropertyTest
{
	@Test
	void theValuePrintedByTestMainIsAcceptedByConfigXml() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush ensures the captured buffer holds everything main printed before it is read.
		System.setErr(new PrintStream(buf, true, "UTF-8"));
		try
		{
			fenlevex.util.Test.main(new String[0]);
		}
		finally
		{
			// Standard error is restored in finally, so it comes back even if main throws.
			System.setErr(err);
		}
		// The test expects the output to be "z=" followed by the value; substring would throw if
		// it were shorter.
		String value = buf.toString("UTF-8").trim().substring("z=".length());

		CoreApplication app = ServicesTestApp.start(ServicesTestApp.home(), "",
				"<properties><property name=\"dbPassword\" value=\"" + value + "\" encrypt=\"true\"/></properties>");
		try
		{
			assertEquals("password-placeholder", app.getAttributeText("dbPassword"));
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}
}
