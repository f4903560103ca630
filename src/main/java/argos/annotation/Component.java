package argos.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that refers to another deployed component. Use the 'value'
 * parameter for the name of the component you need.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Component {
	/**
	 * Must match the name of a deployed component; the field receives that component.
	 */
	public String value();
}
