/*
 * A read-only view of a reply: severity, message, optional exception, extra information, and
 * severity checks.
 */
package com.calnemex.common.util;

public interface IGravityReply {
	public boolean isOK();
	public boolean hasWarning();
	public boolean hasError();
	public boolean hasException();
	public GravitySeverity getSeverity();
	public String getMessage();
	public Exception getException();
	public String getAdditionalInfo();
}
