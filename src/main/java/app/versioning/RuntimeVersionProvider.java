package app.versioning;

public final class RuntimeVersionProvider {

    /**
     * Returns null instead of throwing when the referenced class is absent at runtime.
     */
    public static String getRuntimeVersion() {
        try {
            return pf.e_2.q.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
