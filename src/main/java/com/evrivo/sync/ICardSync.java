/*
 * Card record as seen by sync code: action, guid, time and data, all as strings.
 */
package com.evrivo.sync;

public interface ICardSync {
	public String getAction();
	public String getGuid();
	public String getTime();
	public String getData();
}
