/*
 * A message with an id, title, body text and add_time stored as a long.
 */
package com.norvivio.cleanser.models;

public class Message {
    public long id;
    public String title;
    public String content;
    public long add_time;
}
