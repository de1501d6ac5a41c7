/*
 * Listener receiving a call's status, message and optional parsed fields.
 */
package com.norvivio.cleanser.xutilsrequest;

import java.util.Map;

public interface OnResult {
	public void onResult(int status, String msg, Map<String, Object> map);
}
