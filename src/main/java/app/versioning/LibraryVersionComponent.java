/*
 * Wraps a LibraryVersion into f8.d_2 objects, either with a fixed version string or with a version
 * computed from a Context through a VersionResolver.
 */
package app.versioning;

import android.content.Context;

import f8.q_2;

public class LibraryVersionComponent {

    
    public static f8.d_2<?> libraryVersion(
            String library, String version) {
        return f8.d_2.i(LibraryVersion.create(library, version), LibraryVersion.class);
    }

    
    public static f8.d_2<?> contextVersionComponent(
            String libraryName, VersionResolver<Context> resolver) {
        // The resolver is called inside the factory lambda, not when this method runs, and
        // receives the Context that the lambda's argument supplies.
        return f8.d_2.j(LibraryVersion.class)
                .b(q_2.j(Context.class))
                .f(
                        c -> {
                            return LibraryVersion.create(
                                    libraryName, resolver.resolve(c.a(Context.class)));
                        })
                .d();
    }

    
    public interface VersionResolver<T> {
        String resolve(T t);
    }
}
