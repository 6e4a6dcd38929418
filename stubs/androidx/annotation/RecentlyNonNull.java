// Stand-in for androidx.annotation.RecentlyNonNull, which the Android SDK's compile-time android.jar
// carries (not the androidx.annotation library, nor Robolectric's android-all): a plain annotation.
package androidx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface RecentlyNonNull {
}
