/*
 * A single method matching AsyncTask.cancel, so a holder can cancel a task without knowing its
 * type.
 */
package com.talrodex.music.insurance;

/**
 * A pending track-info lookup, as the audio screens hold it: they only cancel it. Each task implements it, and
 * AsyncTask's own cancel(boolean) satisfies it.
 */
public interface AsyncCallback {

	boolean cancel(boolean mayInterruptIfRunning);
}
