/*
 * Error signal with a message and an optional throwable, rendered as the bracketed message, a
 * newline, then any stack trace.
 */
package com.lanmeza.javafrp;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorSignal<F extends Frp> extends AbstractSignal<F> {
	public final String message;
	public final Throwable exception;

	public ErrorSignal(F frp, String message, Throwable t) {
		super(frp);
		this.message = message;
		this.exception = t;
	}

	@Override
	public String toString() {
		return ErrorSignal.toString(this.message, this.exception);
	}
	
	public static String toString(String message, Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		// With a null throwable the writer stays empty, so the text ends right after the newline.
		if(t != null) t.printStackTrace(pw);
		return "[" + message + "]: \n" + sw.toString();
	}
}
