/*
 * Carries one SMS, its sender's number and its text, to SMS listeners; the constructor takes only
 * the event source, so both fields stay null until their setters are called.
 */
package argos.bangbang.smsservice.event;

import java.util.EventObject;

/**
 * A received SMS: its sender's number and its text.
 */
public class SMSEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private String msgContent;
	private String sender;

	public SMSEvent(Object source) {
		super(source);
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
}
