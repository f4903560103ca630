package argos.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Flag restricting instrumentation to the annotated class only.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InstrumentThisClassOnly {
}
