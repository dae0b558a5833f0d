/*
 * Lets a host stop a running data job through Cancel and drop stale jobs by their key, creation
 * time and IsExpired.
 */
package com.gallarel.Data;

import java.util.Date;

/**
 * A running data job that its host can cancel and expire.
 */
public interface ICancelSupport
{
	void Cancel();

	String getExecuteKey();

	Date getCreateDate();

	boolean IsExpired();
}
