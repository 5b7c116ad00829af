/*
 * Boots a BLD application whose ioSchema admits only release status and checks signatures, then
 * tests BldCheckerLoadListener three ways. A draft BLD is refused through a normal execute call,
 * and a signed document altered after signing is refused on a second onBeforeLoad. An effective
 * date at 12:30 today must still be in the future. BLDs are written under one temp root shared by
 * the tests.
 */
package corelogic.spi.load_listener;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.xml.XMLReferer;
import fenlevex.xml.XmlDocSignature;

import corelogic.spi.management.BldTestApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BldCheckerLoadListenerTest
{
	private static File root;

	@BeforeAll
	static void start() throws Exception
	{
		// runBldStatus="release" limits which BLD status may run, and checkSignature="true" makes
		// signatures be verified.
		root = BldTestApp.start(null, "runBldStatus=\"release\" checkSignature=\"true\"");
	}

	@AfterAll
	static void stop()
	{
		BldTestApp.stop();
	}

	private static String bld(String status)
	{
		// Adds info/status as the first child of transaction in a java BLD with an empty processor
		// body.
		return BldTestApp.javaBld("").replace("<transaction>", "<transaction><info><status>" + status + "</status></info>");
	}

	@Test
	void registeredListenerRefusesBldWithStatusNotAllowed() throws Exception
	{
		// A draft status is not release, so execute must fail with a message containing no
		// permission.
		BldTestApp.writeBld(root, "check/draft", bld("draft"));

		ResourceException re = assertThrows(ResourceException.class, () -> new InteractionBean().execute("check/draft", new DataSet()));
		assertTrue(re.getMessage().contains("no permission"), re.getMessage());
	}

	@Test
	void refusesBldWhoseSignatureDoesNotMatch() throws Exception
	{
		File f = BldTestApp.writeBld(root, "check/signed", bld("release"));
		XMLReferer doc = new XMLReferer(f, false);
		XmlDocSignature.getInstance().sign(doc.getDocument());
		BldCheckerLoadListener listener = new BldCheckerLoadListener();

		// The untouched signed document passes; after an attribute is set on its root element the
		// same call must throw.
		listener.onBeforeLoad("check/signed", doc, f.lastModified());

		doc.getDocument().getDocumentElement().setAttribute("changed", "true");
		assertThrows(ResourceException.class, () -> listener.onBeforeLoad("check/signed", doc, f.lastModified()));
	}

	@Test
	void effectiveDateAtNoonIsNotReadAsMidnight() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now 06:00: today 12:30 is still to come, 00:30 is past
		long offset = (6 * 3600000L - System.currentTimeMillis() % 86400000L + 86400000L) % 86400000L;
		// Offsets over 12 h become the negative equivalent, so the 20 h example becomes −4 h, and
		// 10:00 UTC minus 4 h is 06:00.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "six"));
		try
		{
			// 12:30 today is six and a half hours ahead, while midnight of the same date is
			// already past, so only a date read with its time is refused.
			String noon = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 12:30:00";
			File f = BldTestApp.writeBld(root, "check/noon", bld("release").replace("</info>", "<effective-date>" + noon + "</effective-date></info>"));
			XMLReferer doc = new XMLReferer(f, false);
			XmlDocSignature.getInstance().sign(doc.getDocument());

			// The refusal message must carry the full date and time.
			ResourceException re = assertThrows(ResourceException.class, () -> new BldCheckerLoadListener().onBeforeLoad("check/noon", doc, f.lastModified()));
			assertTrue(re.getMessage().contains("executable after " + noon), re.getMessage());
		}
		finally
		{
			// The default zone is restored even on failure so later tests in the JVM see the real
			// zone.
			TimeZone.setDefault(zone);
		}
	}
}
