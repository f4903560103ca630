package argos.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to be called repeatedly (with no method params); the value is
 * the interval in seconds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Execute {
	/**
	 * Interval in seconds between calls; it may be fractional, e.g. 1.5 means every 1500 ms.
	 */
	public double value() default 1.5d;
}
