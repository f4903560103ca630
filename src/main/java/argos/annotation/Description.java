package argos.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Use this on a MBean or MBean method/attribute for a description.
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
	/**
	 * Text shown as the description of the MBean, operation or attribute.
	 */
	public String value();
}
