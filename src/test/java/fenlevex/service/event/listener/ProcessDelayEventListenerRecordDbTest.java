/*
 * Starts the database test app, has a ProcessDelayEventListener with recordDb on handle a delay
 * event, then queries FX_MSG_LOG by the event's unique title. It expects type "D", the message
 * text and a time stamp equal to the event time.
 */
package fenlevex.service.event.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fenlevex.db.ConnectionManager;
import fenlevex.db.DbTestApp;
import fenlevex.service.event.EventObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** recordDb writes the delay through the shipped BLD system/msg/insertLog into FX_MSG_LOG. */
class ProcessDelayEventListenerRecordDbTest
{
	@BeforeAll
	static void start() throws Exception
	{
		DbTestApp.start();
	}

	@AfterAll
	static void stop()
	{
		DbTestApp.stop();
	}

	@Test
	void recordDbInsertsALogRow() throws Exception
	{
		// The nanoTime title selects only this test's row.
		String title = "delay-" + System.nanoTime();
		EventObject event = new EventObject();
		// The thread id is stored as a Long.
		event.put("threadId", 1L);
		event.put("description", title);
		event.put("msg", "slow");

		ProcessDelayEventListener listener = new ProcessDelayEventListener();
		listener.setRecordDb(true);
		listener.raiseEvent("cf:webuserProcessDelay", event);

		Connection conn = ConnectionManager.getConnection("main");
		try
		{
			PreparedStatement pstmt = conn.prepareStatement("SELECT LOG_TYPE, MSG, TS FROM FX_MSG_LOG WHERE TITLE = ?");
			pstmt.setString(1, title);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			assertEquals("D", rs.getString(1));
			assertEquals("slow", rs.getString(2));
			// The stored time stamp must equal the event time to the millisecond.
			assertEquals(event.getEventTime(), rs.getTimestamp(3).getTime());
		}
		finally
		{
			// The connection is closed even when an assertion fails.
			conn.close();
		}
	}
}
