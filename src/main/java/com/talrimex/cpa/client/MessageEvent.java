/*
 * Carries one received JMS message to a MessageListener, with the receiving connection as the
 * event source.
 */
package com.talrimex.cpa.client;

import java.util.EventObject;

import javax.jms.Message;

public class MessageEvent extends EventObject {
	
	private static final long serialVersionUID = -7695916197668002132L;
	private Message message;

	public MessageEvent(Object source, Message message) {
		super(source);
		this.message = message;
	}
	
	public Message getMessage(){
		return message;
	}

}
