/*
 * Declares one no-argument callback method for implementers to run when signalled.
 */
package cn.solvenor.socialgamesdk;

public interface CloseCallBackInterface {
	public void callBackFunction();
}
