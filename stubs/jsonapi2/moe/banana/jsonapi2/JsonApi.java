/*
 * Stand-in for the JSON:API library moe.banana.jsonapi2, which no registry serves: written for
 * this app from its callers, on Moshi. Only the members the app uses.
 */
package moe.banana.jsonapi2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the JSON:API type of a {@link Resource} class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonApi {
    String type();
}
