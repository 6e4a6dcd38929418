/*
 * Immutable holder of a library name and version, both required to be non-null at construction.
 * Equality accepts any LibraryVersion whose getters match, not only instances of this class.
 */
package app.versioning;

import java.util.Objects;

/** Immutable implementation of {@link LibraryVersion}.*/
final class LibraryVersionValue extends LibraryVersion {
    
    LibraryVersionValue(String libraryName, String version) {
        // A null argument throws NullPointerException with this message, so no instance can ever
        // hold a null field.
        Objects.requireNonNull(libraryName, "Null libraryName");
        this.libraryName = libraryName;
        Objects.requireNonNull(version, "Null version");
        this.version = version;
    }
    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "LibraryVersion{" + "libraryName=" + libraryName + ", " + "version=" + version + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any LibraryVersion implementation can compare equal, because the comparison goes through
        // its getters rather than its fields.
        if (o instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) o;
            return (this.libraryName.equals(that.getLibraryName()))
                    && (this.version.equals(that.getVersion()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplies by the prime 1000003 before XOR-ing in each field's hash, so swapping the
        // name and version values usually changes the result.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.libraryName.hashCode();
        h$ *= 1000003;
        h$ ^= this.version.hashCode();
        return h$;
    }

    private final String libraryName;
    private final String version;

}
