/*
 * Callback with one method for success and one for failure with a message.
 */
package com.gallarel.olap.data;

public interface ICompleteAction {
	public void Complete();
	public void Fail(String msg);
}
