/*
 * Method annotation, kept at runtime, whose single int value states an MBean operation's impact.
 */
package argos.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MBean operation impact
 * 
 * INFO = 0; ACTION = 1; ACTION_INFO = 2;
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Impact {
	public static int INFO = 0;
	public static int ACTION = 1;
	public static int ACTION_INFO = 2;

	public int value();
}
