/*
 * Callback that connections call with a MessageEvent for each message they receive.
 */
package com.talrimex.cpa.client;

import java.util.EventListener;

public interface MessageListener extends EventListener {
	public void messageReceived(MessageEvent e);	
}
