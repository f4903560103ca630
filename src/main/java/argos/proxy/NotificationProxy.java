/*
 * Notification emitter that can also send notifications and report the MBean it belongs to.
 */
package argos.proxy;

import javax.management.Notification;
import javax.management.NotificationEmitter;

/**
 * Interface abstraction the NotificationProxy.
 */
public interface NotificationProxy extends NotificationEmitter {
	
	public void send(Notification notification);
	
	/**
	 * NamingService compares this result by identity to find or drop a component's proxy.
	 */
	public Object getMbean();
	
}
