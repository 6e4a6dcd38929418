/*
 * Reports the Kotlin runtime's version string, or null when the kotlin classes cannot be loaded at
 * runtime.
 */
package app.versioning;

import kotlin.KotlinVersion;

public final class RuntimeVersionProvider {

    public static String getRuntimeVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
