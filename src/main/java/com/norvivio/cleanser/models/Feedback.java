/*
 * A feedback entry with type and status codes, its text and the time it was added.
 */
package com.norvivio.cleanser.models;

import java.util.Date;

public class Feedback {
	public int type;
	public int status;
	public String detail;
	public Date addedTime;
}
