// In-memory stand-in for Realm, written for this project: runs on a plain JVM / Robolectric, no native code.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Read at run time by the stand-in's reflection (FIELD only, so Kotlin puts it on the backing field). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
