package app.callback;

import androidx.annotation.RecentlyNonNull;

/**
 * Listener to handle an exception.
 */
public interface ExceptionListener {
	/**
	 * Handles the exception.
	 *
	 * @param e
	 * 		the error that occurs
	 */
	void onError(@RecentlyNonNull Exception e);
}
