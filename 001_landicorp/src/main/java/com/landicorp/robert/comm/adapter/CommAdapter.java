/*
 * Abstract search for working parameters. A caller registers a listener, starts the search with
 * startAdapt and may end it early with stopAdapt; what the boolean results mean is left to
 * subclasses.
 */
package com.landicorp.robert.comm.adapter;

/**
 * Searches the communication parameters that work with the connected device.
 */
public abstract class CommAdapter<T> {

	/**
	 * Progress of a search. The result of onComplete is 0 (parameters found), -1 (none works) or
	 * -2 (interrupted).
	 */
	public interface ICommAdapterListener<T> {
		void onProgress(double percent);

		void onInformation(String info, T param);

		void onComplete(int result, T param);
	}

	public abstract boolean registerAdapterListener(ICommAdapterListener<T> lsn);

	public abstract boolean startAdapt();

	public abstract void stopAdapt();
}
