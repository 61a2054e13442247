package via.statemachine.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import via.statemachine.State;

/**
 * Ties a StateAnalyticsLog to the states it logs. The log fires when the machine enters one of
 * the listed states.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoStateAnalytics {
    Class<? extends State>[] states();
}
