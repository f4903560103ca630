/*
 * Stand-in for the OpenJMS client's JNDI factory, which no package registry serves. It hands on
 * to ActiveMQ's JNDI factory: the provider URL is the broker's, and the connection factory is
 * bound under the name that the OpenJMS server gave it, "JmsQueueConnectionFactory".
 */
package org.exolab.jms.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

public class InitialContextFactory implements javax.naming.spi.InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
		env.put("connectionFactoryNames", "JmsQueueConnectionFactory");
		return new ActiveMQInitialContextFactory().getInitialContext(env);
	}
}
