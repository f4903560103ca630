package argos.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If a method is marked so, no instrumentation will be used.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RemoveInstrumentation {
}
