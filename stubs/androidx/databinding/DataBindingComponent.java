// Stands in for the interface the Android data-binding compiler generates for an app (this build
// runs no data-binding compiler): the app declares no instance binding adapters, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
