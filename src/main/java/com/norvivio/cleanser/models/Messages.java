/*
 * A list of Message objects that also carries one long timestamp.
 */
package com.norvivio.cleanser.models;

import java.util.ArrayList;

public class Messages extends ArrayList<Message> {
	private static final long serialVersionUID = 1L;
	public long timestamp;
}
