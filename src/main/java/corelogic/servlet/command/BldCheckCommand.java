/*
 * Answers a BLD check request with the BLD file's last-modified time as plain text. The BLD is
 * looked up through BLContextFactory, so a changed file is reloaded before the time is read.
 */
package corelogic.servlet.command;

import fenlevex.data.ResourceException;

import corelogic.servlet.HttpServletCommand;
import corelogic.spi.management.BLContextFactory;
import corelogic.spi.management.BusinessLogicContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@literal /check/<bld>.xml} 에 BLD 파일의 최종 수정 시간을 응답한다.
 * (LocalInteraction 의 external-service 처리가 자기 사본과 비교한다.)
 */
public class BldCheckCommand extends AbstractBldCommand implements HttpServletCommand
{
	protected boolean isAllowEmptyPath()
	{
		return false;
	}

	public void service(String bldName, String responseTypeName, HttpServletRequest req, HttpServletResponse resp, String encoding)
		throws ServletException, IOException
	{
		BusinessLogicContext ctx = null;
		try
		{
			ctx = BLContextFactory.getInstance().getBusinessLogicContext(bldName);
		}
		catch (ResourceException re)
		{
			// A BLD that cannot be loaded gets the text "BLD_NOT_FOUND:<name>" and status 404
			// instead of a time.
			resp.getWriter().print("BLD_NOT_FOUND:" + bldName);
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		resp.setContentType("text/plain");
		// File.lastModified gives milliseconds since the epoch, or 0 if the file no longer exists.
		resp.getWriter().print(ctx.getIOSchemaFile().lastModified());
	}
}
