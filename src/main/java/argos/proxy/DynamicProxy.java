package argos.proxy;

import argos.annotation.Description;
import argos.annotation.Impact;
import argos.annotation.Instrument;
import argos.annotation.InstrumentThisClassOnly;
import argos.annotation.NotificationInfo;
import argos.annotation.NotificationSender;
import argos.annotation.RemoveInstrumentation;
import argos.naming.NamingService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;

/**
 * 
 * Wraps components and use the annotations to investigate which operations and
 * attributes are supported.
 * 
 * 
 */
public final class DynamicProxy implements DynamicMBean, NotificationProxy,
		NotificationEmitter {

	private static final Logger logger = Logger.getLogger(DynamicProxy.class
			.getName());
	/** message for when objects lack documentation. */
	public static final String NO_DESCRIPTION = "Description not set";
	private static final String FOR = " for ";
	// MBean constants
	/** attributes key for operations. */
	public static final String ACTION = "action";
	/** key for operation info in getAttributes. */
	public static final String ACTION_INFO = "action info";
	/** key for operations in getAttributes. */
	public static final String INFO = "info";
	/** This MBean's notification listeners. */
	private List<NotificationListener> listeners;
	/** This MBean's notification filters. */
	private List<NotificationFilter> filters;
	/** This MBean's notification filter handbacks. */
	private List<Object> handbacks;
	/** instance object that this DynamicMBean will reflect. */
	private Object mbean;
	/** The key in the map in NamingService. */
	private String name;
	/** properties and methods that makes up this MBean. */
	private MBeanInfo mbeanInfo;
	/** properties and getter methods of the mbean object. */
	private Map<String, Method> getterAttributes;
	/** properties and setter methods of the mbean object. */
	private Map<String, Method> setterAttributes;
	/** map of operations for the mbean object. */
	private Map<String, List<Method>> operations;
	// notifications differ between instances of objects.
	/** the method that when invoked returns the MBeanNotificationInfo[]. */
	private Method notificationInfoMethod;
	private boolean verbose;

	/**
	 * Create a new DynamicProxy that will point to the mbean object and will be
	 * stored in NamingService so Argos can monitor this instance.
	 * 
	 * @param namingServiceName
	 *            the name that will be used for this instance when put into
	 *            naming service. This will be the same name as the key in the
	 *            naming service map.
	 * @param mbean
	 *            the object instance.
	 * @param verbose
	 *            if this should log verbose comments on errors on component in
	 *            monitor. Errors that might occur from the ignored methods are
	 *            not effected.
	 */
	public DynamicProxy(final String namingServiceName, final Object mbean,
			final Boolean verbose) {
		name = namingServiceName;
		listeners = new ArrayList<NotificationListener>();
		filters = new ArrayList<NotificationFilter>();
		handbacks = new ArrayList<Object>();

		this.mbean = mbean;
		this.verbose = verbose;

		// Find all getter/setter attributes and operations.

		Class<? extends Object> c = mbean.getClass();
		if (c != null) {

			List<AttributeContainer> attributes = new ArrayList<AttributeContainer>();
			Map<String, Boolean> isMap = new HashMap<String, Boolean>();
			getterAttributes = new HashMap<String, Method>();
			setterAttributes = new HashMap<String, Method>();
			operations = new HashMap<String, List<Method>>();
			boolean dontInstrument = c
					.isAnnotationPresent(RemoveInstrumentation.class);
			Method[] methods;
			// This class has been marked as "only declared methods" being
			// instrumented.
			if (c.isAnnotationPresent(InstrumentThisClassOnly.class)) {
				methods = c.getDeclaredMethods();
			} else {
				methods = c.getMethods();
			}

			for (Method method : methods) {

				// check if it is notification info method.
				if (method.isAnnotationPresent(NotificationInfo.class)) {
					// A method marked @NotificationInfo that takes no arguments becomes the
					// notification-info source and is left out of the operations. If several
					// qualify, the last one in reflection order wins. One that needs arguments
					// falls through and is handled like any other method.
					if (method.getParameterTypes().length == 0) {
						notificationInfoMethod = method;
						continue;
					} else {
						// notification info method must have no parameters.
						logger.warning(method.getName() + " is marked with "
								+ "NotificationInfo annotation but requires "
								+ "parameters to invoke. method is disregarded.");
					}
				}

				if (isRemoveJMX(method)) {
					// skip this method as it is marked to be skiped.
					continue;
				}
				// RemoveInstrumentation class but method is ok to instrument.
				if (dontInstrument) {
					// In a class marked @RemoveInstrumentation, only methods marked @Instrument
					// are exposed. A method-level @RemoveInstrumentation is checked first and
					// always excludes the method.
					if (!isInstrument(method)) {
						// skip the method as it this class has been marked
						// RemoveInstrumentation.
						continue;
					}
				}
				// Only public instance methods count. Methods declared by Object, such as
				// getClass, are left out.
				if (Modifier.isPublic(method.getModifiers())
						&& !Modifier.isStatic(method.getModifiers())
						&& !method.getDeclaringClass().getName()
								.equals(Object.class.getName())) {

					// Getter and setter maps are keyed by the name with its prefix cut off, e.g.
					// "getSize" is stored under "Size", so the first method for an attribute name
					// is kept.
					if (method.getName().startsWith("get")
							&& method.getParameterTypes().length == 0
							&& getterAttributes.get(method.getName().substring(3)) == null) {
						// only store a method once.
						String methodName = method.getName().substring(3);
						getterAttributes.put(methodName, method);
						// One entry per attribute name, e.g. getSize and setSize give one "Size".
						if (!contains(attributes, methodName)) {
							attributes.add(new AttributeContainer(methodName,
									getDescription(method)));
						}
					} else if (method.getName().startsWith("is")
							&& method.getParameterTypes().length == 0
							&& getterAttributes.get(method.getName().substring(2)) == null) {
						String methodName = method.getName().substring(2);
						getterAttributes.put(methodName, method);
						isMap.put(methodName, true);
						if (!contains(attributes, methodName)) {
							attributes.add(new AttributeContainer(methodName,
									getDescription(method)));
						}
					} else if (method.getName().startsWith("set")
							&& method.getParameterTypes().length == 1
							&& setterAttributes.get(method.getName().substring(3)) == null) {
						// one arg setter.
						String methodName = method.getName().substring(3);
						setterAttributes.put(methodName, method);
						if (!contains(attributes, methodName)) {
							attributes.add(new AttributeContainer(methodName,
									getDescription(method)));
						}
					} else {
						// the attributes can be encapsulated by an operation.
						if (operations.get(method.getName()) == null) {
							List<Method> temp = new ArrayList<Method>();
							temp.add(method);
							operations.put(method.getName(), temp);
						} else {
							List<Method> temp = operations.get(method.getName());
							temp.add(method);
						}
					}
				}
			}

			// create array of mbean attributes.

			List<MBeanAttributeInfo> openAttributes = new ArrayList<MBeanAttributeInfo>();
			for (int i = 0; i < attributes.size(); i++) {
				String attributeName = attributes.get(i).getName();
				String attDescription = attributes.get(i).getDescription();
				// A getter without @Description takes the setter's description. If neither method
				// has one, the text stays NO_DESCRIPTION.
				if (attDescription.equals(NO_DESCRIPTION)) {
					Method setMethod = setterAttributes.get(attributeName);

					if (setMethod == null) {
						attDescription = NO_DESCRIPTION;
					} else {
						attDescription = getDescription(setMethod);

					}
				}
				// gets the getmethod,
				try {
					// Both getter and setter may be given. One of them is null for a read-only or
					// write-only attribute. If the types conflict, the attribute is left out.
					openAttributes.add(new MBeanAttributeInfo(
							attributeName,
							attDescription,
							getterAttributes.get(attributeName),
							setterAttributes.get(attributeName)));
				} catch (IntrospectionException e) {
					if (verbose) {
						logger.warning("IntrospectionException: "
								+ e.getMessage());
						logger.warning("IntrospectionException: get "
								+ getterAttributes.get(attributeName));
						logger.warning("IntrospectionException: set "
								+ setterAttributes.get(attributeName));
					}
				}
			}

			// create the operations from the list.
			List<MBeanOperationInfo> operInfos = new ArrayList<MBeanOperationInfo>();
			for (List<Method> list : operations.values()) {
				for (Method method : list) {
					String operDescription = getDescription(method);

					// A missing @Impact, or a value other than 0, 1 or 2, falls back to ACTION.
					int impact = MBeanOperationInfo.ACTION;
					Impact tempImp = method.getAnnotation(Impact.class);

					if (tempImp == null) {
						if (verbose) {
							logger.warning(mbean.getClass().getName() + "."
									+ method.getName() + "() is missing "
									+ "@Impact");
						}
					} else if (tempImp.value() == Impact.ACTION) {
						impact = MBeanOperationInfo.ACTION;
					} else if (tempImp.value() == Impact.ACTION_INFO) {
						impact = MBeanOperationInfo.ACTION_INFO;
					} else if (tempImp.value() == Impact.INFO) {
						impact = MBeanOperationInfo.INFO;
					}

					// adds parmeter info to the operation. name and type is the
					// only one valid.
					MBeanParameterInfo[] signature = new MBeanParameterInfo[method
							.getParameterTypes().length];
					Class[] classes = method.getParameterTypes();
					for (int i = 0; i < classes.length; i++) {
						// Each parameter is named after its type. The type name is what invoke()
						// compares against the caller's signature.
						signature[i] = new MBeanParameterInfo(
								classes[i].getName(), classes[i].getName(),
								"No Description");
					}
					operInfos.add(new MBeanOperationInfo(method.getName(),
							operDescription, signature, method.getReturnType()
									.getName(), impact));
				}
			}

			// There are no MBeanconstructor added to this MBean
			MBeanConstructorInfo[] openConstructors = new MBeanConstructorInfo[0];
			MBeanOperationInfo[] openOperations = new MBeanOperationInfo[operInfos
					.size()];

			for (int i = 0; i < operInfos.size(); i++) {
				openOperations[i] = operInfos.get(i);
			}

			MBeanNotificationInfo[] notifications;

			// notificationInfoMethod is still null here, so getNotificationInfo() returns an empty
			// array.
			if (notificationInfoMethod == null) {
				notifications = getNotificationInfo();
			} else {

				try {
					// The method is called once here to build the MBeanInfo. getNotificationInfo()
					// calls it again on every request, so the two results can differ.
					notifications = (MBeanNotificationInfo[]) notificationInfoMethod
							.invoke(mbean);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to call the component "
							+ mbean.getClass().getName() + " method marked with "
							+ "the annotation NotificationInfo");
					notifications = getNotificationInfo();
				}
			}

			String mbeanDescription = getDescription(c);
			mbeanInfo = new MBeanInfo(mbean.getClass().getName(),
					mbeanDescription, openAttributes.toArray(new MBeanAttributeInfo[0]), openConstructors,
					openOperations, notifications);

			// Registration comes after mbeanInfo is built, so the naming service never sees a
			// proxy with incomplete metadata. If the name is taken, the proxy stays unregistered
			// and no NotificationSender field is injected.
			if (!NamingService.getInstance().addNotificationProxy(this)) {
				logger.severe("Unable to add component, name supplied alreayd "
						+ "exists: " + namingServiceName);

				return;
			}
			// Only public fields, including inherited ones, are searched. Each field marked
			// @NotificationSender is set to this proxy so the component can call send(). A failure
			// is logged and does not stop the other fields.
			for (Field field : mbean.getClass().getFields()) {
				if (field.isAnnotationPresent(NotificationSender.class)) {
					try {
						field.set(mbean, this);
					} catch (Exception e) {
						logger
								.log(
										Level.SEVERE,
										"Unable to set notification proxy for class "
												+ mbean.getClass().getName(), e);
					}
				}
			}
		}
	}

	@Override
	public Object getAttribute(final String attribute)
			throws AttributeNotFoundException {
		// Attribute names carry no prefix, e.g. "Size" for getSize or isSize. Any reflection
		// failure, including an exception thrown by the getter, is reported as
		// AttributeNotFoundException.
		Method method = getterAttributes.get(attribute);
		if (method != null) {
			try {
				return method.invoke(mbean);
			} catch (IllegalAccessException e) {
				if (verbose) {
					logger.warning("Unable to get attribute " + attribute
							+ FOR + mbean.getClass().getName()
							+ ": IllegalAccessException " + e.getMessage());
				}
			} catch (InvocationTargetException ie) {
				if (verbose) {
					logger.warning("Unable to get attribute " + attribute
							+ FOR + mbean.getClass().getName()
							+ ": InvocationTargetException " + ie.getMessage());
				}
			}
		}
		throw new AttributeNotFoundException("Attribute not found " + attribute);
	}

	@Override
	public AttributeList getAttributes(final String[] attributes) {
		// Attributes that cannot be read are logged and left out, so the result can be shorter
		// than the request.
		AttributeList list = new AttributeList(attributes.length);
		for (String att : attributes) {
			try {
				list.add(new Attribute(att, getAttribute(att)));
			} catch (AttributeNotFoundException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		return list;
	}

	@Override
	public Object invoke(final String actionName, final Object[] params,
			String[] signature) throws MBeanException, ReflectionException {
		// JMX lets a caller pass null for an empty signature.
		if (signature == null) {
			signature = new String[0];
		}
		List<Method> list = operations.get(actionName);
		if (list != null) {

			for (Method method : list) {
				Class[] paramTypes = method.getParameterTypes();
				// An overload matches only when every signature entry equals the exact parameter
				// type name, e.g. "int" or "java.lang.String". Subtypes and boxed names do not
				// match. The first matching overload in list order is invoked.
				if (signature.length == paramTypes.length) {
					boolean match = true;
					for (int i = 0; i < signature.length; i++) {
						if (!signature[i].equals(paramTypes[i].getName())) {
							match = false;
							break;
						}
					}
					if (match) {
						try {
							return method.invoke(mbean, params);
						} catch (IllegalAccessException e) {
							if (verbose) {
								logger.warning("Unable to invoke "
										+ actionName + FOR
										+ mbean.getClass().getName()
										+ ": IllegalAccessException "
										+ e.getMessage());
							}
							throw new ReflectionException(e);
						} catch (InvocationTargetException ie) {
							if (verbose) {
								logger.warning("Unable to invoke "
										+ actionName + FOR
										+ mbean.getClass().getName()
										+ ": InvocationTargetException "
										+ ie.getMessage());
							}
							throw new ReflectionException(ie);
						}
					}
				}
			}
			// logg errors.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < signature.length; i++) {
				sb.append(signature[i]);
				if (i < signature.length - 1) {
					sb.append(", ");
				}
			}
			logger.severe("Unable to find correct method: " + actionName + "("
					+ sb.toString() + ")");

		}
		// Reached both when the name is unknown and when no overload matches the signature.
		throw new MBeanException(new RuntimeException("Method " + actionName
				+ " with the given " + "arguments and signatures does not exist."));
	}

	/**
	 * Returns true only when a setter exists and the call completes. Failures are logged only when
	 * verbose is on.
	 */
	private boolean setAttribute(final String attribute, final Object value) {
		Method method = setterAttributes.get(attribute);
		if (method != null) {
			try {
				method.invoke(mbean, value);
				return true;
			} catch (IllegalAccessException e) {
				if (verbose) {
					logger.warning("Unable to set attribute " + attribute + FOR
							+ mbean.getClass().getName()
							+ ": IllegalAccessException " + e.getMessage());
				}
			} catch (InvocationTargetException ie) {
				if (verbose) {
					logger.warning("Unable to set attribute " + attribute + FOR
							+ mbean.getClass().getName()
							+ ": InvocationTargetException " + ie.getMessage());
				}
			}
		}
		return false;
	}

	@Override
	public void setAttribute(final Attribute attribute)
			throws AttributeNotFoundException {
		// A failed set is reported to the caller like a failed get.
		if (!setAttribute(attribute.getName(), attribute.getValue())) {
			throw new AttributeNotFoundException("Unable to set attribute "
					+ attribute.getName());
		}
	}

	@Override
	public AttributeList setAttributes(final AttributeList attributes) {
		AttributeList list = new AttributeList(attributes.size());
		for (int i = 0; i < attributes.size(); i++) {
			Attribute att;
			try {
				// Elements that are not Attributes are skipped. Only attributes that were actually
				// set are returned.
				att = (Attribute) attributes.get(i);
			} catch (ClassCastException e) {
				if (verbose) {
					logger.warning("Unable to set attribute number " + i + FOR
							+ mbean.getClass().getName()
							+ " due to ClassCastException: " + e.getMessage());
				}
				continue;
			}
			if (setAttribute(att.getName(), att.getValue())) {
				list.add(att);
			}
		}

		return list;
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		return mbeanInfo;
	}

	/**
	 * Get the instance object for this mbean.
	 * 
	 * @return object.
	 */
	public Object getMbean() {
		return mbean;
	}

	/**
	 * Get the this proxies name as in the key to it in naming service.
	 * 
	 * @return proxy name.
	 */
	public String getName() {
		return name;
	}

	private static String getDescription(final Method method) {
		Description annotation = method.getAnnotation(Description.class);
		if (annotation == null) {
			logger.fine(method.getName() + "() is missing @Description");
			return NO_DESCRIPTION;
		}
		return annotation.value();
	}

	private String getDescription(final Class<? extends Object> c) {
		Description annotation = c.getAnnotation(Description.class);
		if (annotation == null) {
			if (verbose) {
				logger.warning(c.getName() + " class is missing @Description");
			}
			return NO_DESCRIPTION;
		}
		return annotation.value();
	}

	private static boolean contains(final List<AttributeContainer> attributes, final String name) {
		for (AttributeContainer attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRemoveJMX(final Method method) {
		return method.isAnnotationPresent(RemoveInstrumentation.class);
	}

	private static boolean isInstrument(final Method method) {
		return method.isAnnotationPresent(Instrument.class);
	}

	@Override
	public synchronized void addNotificationListener(final NotificationListener listener,
			final NotificationFilter filter, final Object handback) {
		listeners.add(listener);
		filters.add(filter);
		handbacks.add(handback);
	}

	@Override
	public synchronized void removeNotificationListener(
			final NotificationListener listener) {
		// The index is stepped back after each removal so the next element, which has shifted into
		// this slot, is not skipped. The three lists stay aligned by index, so one registration is
		// one slot in each list.
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).equals(listener)) {
				listeners.remove(i);
				filters.remove(i);
				handbacks.remove(i);
				i--;
			}
		}

	}

	@Override
	public synchronized void removeNotificationListener(
			final NotificationListener listener,
			final NotificationFilter filter, final Object handback) {
		// Only the registrations with this filter and handback are removed.
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).equals(listener) && filters.get(i) == filter
					&& handbacks.get(i) == handback) {
				listeners.remove(i);
				filters.remove(i);
				handbacks.remove(i);
				i--;
			}
		}

	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Called on every MBean info request. If the component method fails or returns the wrong
		// type, an empty array is returned instead of an exception.
		if (notificationInfoMethod != null) {
			try {
				return (MBeanNotificationInfo[]) notificationInfoMethod
						.invoke(mbean);
			} catch (ClassCastException e) {
				logger.severe(notificationInfoMethod.getName()
						+ " doesnt return MBeanNotificationInfo[]");
			} catch (Exception e2) {
				logger.log(Level.SEVERE, "Unable to call method "
						+ notificationInfoMethod.getName(), e2);
			}
		}
		return new MBeanNotificationInfo[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see argos.proxy.NotificationProxy#send(javax.management.Notification)
	 */
	@Override
	public void send(final Notification not) {
		final List<NotificationListener> listeners;
		final List<NotificationFilter> filters;
		final List<Object> handbacks;
		// The three lists are copied together, so a registration added or removed meanwhile
		// can not misalign them; the listeners are called outside the lock.
		synchronized (this) {
			listeners = new ArrayList<NotificationListener>(this.listeners);
			filters = new ArrayList<NotificationFilter>(this.filters);
			handbacks = new ArrayList<Object>(this.handbacks);
		}
		for (int z = 0; z < listeners.size(); z++) {
			// A null filter means the listener receives every notification. Each handback is
			// passed back to its own listener.
			if (filters.get(z) == null
					|| filters.get(z).isNotificationEnabled(not)) {
				listeners.get(z).handleNotification(not, handbacks.get(z));
			}
		}
	}
}
