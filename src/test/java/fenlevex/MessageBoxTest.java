/*
 * Checks lookup of messages by group and code from a message.xml in the test home, and that the
 * holder picks up a rewrite of that file. The file is written before ServicesTestApp starts, and
 * the app is stopped in finally.
 */
package fenlevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.service.ServicesTestApp;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageBoxTest
{
	@Test
	void servesTheMessagesOfMessageXmlAndReloadsIt() throws Exception
	{
		File home = ServicesTestApp.home();
		File xml = new File(home, "message.xml");
		ServicesTestApp.write(xml, "<messageBox><group code=\"ERR\"><msg>unknown error</msg>"
				+ "<msg code=\"100\">no user</msg><msg code=\"200\">no file</msg></group></messageBox>");
		ServicesTestApp.start(home, "", "");
		try
		{
			MessageHolder box = MessageBox.getMessageHolder();
			assertEquals("no user", box.getMessage("ERR", "100"));
			// Code 999 is not defined, so the group's msg without a code is expected as the
			// fallback.
			assertEquals("unknown error", box.getMessage("ERR", "999"));
			List list = box.getMessageList("ERR");
			// Each list entry is a String array of code then text. Index 1 is the second coded
			// message, 200, and the uncoded msg is not part of the list.
			assertEquals("200", ((String[]) list.get(1))[0]);
			assertEquals("no user", box.getMessageList("ERR").get(0)[1]);

			ServicesTestApp.write(xml, "<messageBox><group code=\"ERR\"><msg code=\"100\">user not found</msg></group></messageBox>");
			// Pushes the modification time 2 seconds ahead so the very next lookup, with no wait,
			// sees the changed file.
			xml.setLastModified(xml.lastModified() + 2000);
			assertEquals("user not found", box.getMessage("ERR", "100"));
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}
}
