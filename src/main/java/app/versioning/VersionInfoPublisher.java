package app.versioning;

import f8.q_2;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a space-separated "name/version" string from the LibraryVersion set captured at
 * construction. Each getVersionInfo call appends the registry's current versions to it.
 * component() declares the dependency on the LibraryVersion set, and create() receives that set
 * from the container.
 */
public class VersionInfoPublisher implements VersionInfo {
    private final String description;
    private final LibraryVersionRegistry info;

    VersionInfoPublisher(Set<LibraryVersion> libraries, LibraryVersionRegistry libraryVersionRegistry) {
        // The string is built once, so later changes to the passed set are not reflected in it.
        this.description = buildVersionString(libraries);
        this.info = libraryVersionRegistry;
    }

    /**
     * Returns a component that provides the versions of the registered libraries.
     *
     * @return component to register.
     */
    public static f8.d_2<VersionInfo> component() {
        return f8.d_2.c(VersionInfo.class)
                .b(q_2.k(LibraryVersion.class))
                .f(VersionInfoPublisher::create)
                .d();
    }

    private static VersionInfo create(f8.e_2 container) {
        return new VersionInfoPublisher(
                container.d(LibraryVersion.class), LibraryVersionRegistry.getInstance());
    }

    /**
     * Entries are joined in the set's iteration order, with a space only between them; for
     * example, {a/1, b/2} gives "a/1 b/2", and an empty set gives "".
     */
    private static String buildVersionString(Set<LibraryVersion> libraries) {
        StringBuilder builder = new StringBuilder();
        for (Iterator<LibraryVersion> iterator = libraries.iterator(); iterator.hasNext(); ) {
            LibraryVersion library = iterator.next();
            builder.append(library.getLibraryName()).append('/').append(library.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String getVersionInfo() {
        // Registry versions are read on every call. When the registry is empty, the fixed string
        // is returned without a trailing space.
        if (info.getVersions().isEmpty()) {
            return description;
        }
        return description + " " + buildVersionString(info.getVersions());
    }
}
