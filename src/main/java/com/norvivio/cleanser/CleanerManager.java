/*
 * Only keeps the MyApp instance passed to its constructor.
 */
package com.norvivio.cleanser;

public class CleanerManager {
	public MyApp myApp;

	public CleanerManager(MyApp m) {
		myApp = m;
	}

}
