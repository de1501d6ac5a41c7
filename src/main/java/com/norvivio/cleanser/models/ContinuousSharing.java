/*
 * Holds three int values and has no behaviour of its own.
 */
package com.norvivio.cleanser.models;

public class ContinuousSharing
{
	public int applied;
	public int enough;
	public int is_tip;
}
