package com.lanmeza.javafrp;

/**
 * Only two levels exist; log events carry one of them.
 */
public enum LogType {	
	/**
	 * Informs about something that happened which is neither unusual nor
	 * dangerous.
	 */
	INFO,
	/**
	 * Informs about something unusual that happened which does not justify
	 * an error.
	 */
	WARNING
}
