/*
 * Callback type for code that wants each received SMS as an SMSEvent carrying its content and
 * sender.
 */
package argos.bangbang.smsservice.listener;

import argos.annotation.Description;
import argos.bangbang.smsservice.event.SMSEvent;

import java.util.EventListener;

@Description("Custom event listener for the SMS service")
public interface SMSListener extends EventListener{
	public void smsReceived(SMSEvent e);
}
