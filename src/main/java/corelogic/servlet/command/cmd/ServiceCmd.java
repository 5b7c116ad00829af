/*
 * Lists, starts or stops framework services, selected by the first option, and writes results to
 * nextCommand. Start and stop look up the service named by the second option.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.service.Service;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

public class ServiceCmd extends FrameworkCommand {

	private String mode;
	
	@Override
	public void setOptions(String[] options) {
		// mode is read before super.setOptions, so options must be non-null and non-empty.
		this.mode = options[0];
		super.setOptions(options);
	}


	@Override
	public void println(String msg) {
		if ( "list".equals(this.mode) ) {
			listService();
		} else if ( "start".equals(mode)) {
			startService();
		} else if ( "stop".equals(mode)) {
			stopService();
		} else {
			nextCommand.println(mode + " not found");
		}

	}
	

	/**
	 * Each row has status, name, class and two buttons. Their onclick sends "service start <name>"
	 * or "service stop <name>", which return here as the start and stop modes.
	 */
	private void listService() {
		Service[] services = CoreApplication.getInstance().getServiceManager().getServiceArray();
		for( Service svc : services ) {
			nextCommand.println(
					new StringBuilder()
					.append("<tr><td>").append(svc.getStatusText())
					.append("</td><td>").append(svc.getName())
					.append("</td><td>").append(svc.getClass().getName())
					.append("</td><td>")
					.append("<input type='button' value='START' onclick='q(\"service start ").append(svc.getName()).append("\")'/>") 
					.append("<input type='button' value='STOP' onclick='q(\"service stop ").append(svc.getName()).append("\")'/>") 
					.append("</td></tr>")
					.toString()
			);
		
		}
	}

	
	private void stopService() {
		Service[] services = CoreApplication.getInstance().getServiceManager().getServiceArray();
		String serviceName = this.options[1];
		for ( Service svc : services ) {
			if ( serviceName.equals(svc.getName())) {
				try {
					
					// Only a RUNNING service is stopped; any other state is reported without
					// change.
					if ( svc.getState() == Service.RUNNING ) {
						svc.stop();
						nextCommand.println(svc.getName() + " " + svc.getStatusText());
					} else {
						nextCommand.println(svc.getName() + " not running : " + svc.getStatusText());
					}
					// Returns after the first service whose name matches, so the not-found line is
					// skipped.
					return;
				} catch ( Exception e ) {
					nextCommand.println(svc.getName() + " stop fail " + e.getMessage());
				}
			}
		}
		
		nextCommand.println(serviceName + " not found");
	}


	private void startService() {
		Service[] services = CoreApplication.getInstance().getServiceManager().getServiceArray();
		String serviceName = this.options[1];
		for ( Service svc : services ) {
			if ( serviceName.equals(svc.getName())) {
				try {
					
					// Only a STOPPED service is started; any other state is reported with its
					// status text.
					if ( svc.getState() == Service.STOPPED ) {
						svc.start();
						nextCommand.println(svc.getName() + " " + svc.getStatusText());
					} else {
						nextCommand.println(svc.getName() + " not stopped : " + svc.getStatusText());
					}
					return;
				} catch ( Exception e ) {
					nextCommand.println(svc.getName() + " start fail " + e.getMessage());
				}
			}
		}
		
		nextCommand.println(serviceName + " not found");
	}



}
