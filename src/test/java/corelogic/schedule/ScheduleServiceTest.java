/*
 * Starts the services test application on a crontab.txt written into its home. It then waits until
 * the Job has recorded the expected markers in RUNS. Minutes come from the current clock so that
 * lines fire at once, while a line thirty minutes off must not.
 */
package corelogic.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;

import fenlevex.CoreApplication;
import fenlevex.service.ServicesTestApp;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class ScheduleServiceTest
{
	/**
	 * Scheduler threads add to this list, hence a concurrent list. It is never cleared, so each
	 * test uses its own markers.
	 */
	static final List<String> RUNS = new CopyOnWriteArrayList<String>();

	/** the crontab's target */
	public static class Job
	{
		public void run(String what)
		{
			RUNS.add(what);
		}
	}

	@Test
	void runsTheLinesOfTheCrontabAtTheirMinuteAndPicksUpEdits() throws Exception
	{
		int min = Calendar.getInstance().get(Calendar.MINUTE);
		// this minute and the next, in case the minute turns while the app starts
		String now = min + "," + (min + 1) % 60;
		// Thirty minutes ahead, wrapped. At minute 59 the now lines carry 59,0 and this one 29.
		String other = String.valueOf((min + 30) % 60);
		String job = Job.class.getName() + "#run";
		File home = ServicesTestApp.home();
		File crontab = new File(home, "crontab.txt");
		// The test expects the last line, with * stuck before the class name, to run at start
		// although its minute is 30 away.
		ServicesTestApp.write(crontab, "#nowJob\n" + now + " * * * * " + job + " now\n"
				+ other + " * * * * " + job + " other\n"
				+ other + " * * * * *" + job + " atStart\n");
		CoreApplication app = ServicesTestApp.start(home, "", "");
		try
		{
			ServicesTestApp.waitFor(() -> RUNS.contains("now") && RUNS.contains("atStart"), "the jobs of this minute and of the start");
			assertFalse(RUNS.contains("other"), RUNS.toString());

			ServicesTestApp.write(crontab, now + " * * * * " + job + " edited\n");
			// Moving the file time two seconds ahead makes the edit count as newer even if both
			// writes share a timestamp.
			crontab.setLastModified(System.currentTimeMillis() + 2000);
			// the pool runs the check once a minute; do it now
			((ScheduleService) app.getBean("fenlevex.scheduleService")).runSelectJob();
			ServicesTestApp.waitFor(() -> RUNS.contains("edited"), "the edited line");
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}

	@Test
	void aWrongLineIsSkippedAndTheLinesAfterItAreRegistered() throws Exception
	{
		int min = Calendar.getInstance().get(Calendar.MINUTE);
		String now = min + "," + (min + 1) % 60;
		File home = ServicesTestApp.home();
		// The first line has too few fields, and the second names a class that does not exist. The
		// third must still be registered.
		ServicesTestApp.write(new File(home, "crontab.txt"), "* * *\n" + now + " * * * * no.such.Job#run\n"
				+ now + " * * * * " + Job.class.getName() + "#run afterWrongLines\n");
		ServicesTestApp.start(home, "", "");
		try
		{
			ServicesTestApp.waitFor(() -> RUNS.contains("afterWrongLines"), "the line after the wrong ones");
		}
		finally
		{
			ServicesTestApp.stop();
		}
	}
}
