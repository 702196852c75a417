/*
 * Outcomes handed to a callback; TIMEOUT comes with null info.
 */
package com.lanmeza.beehive.client;

public enum MessageType {
	MESSAGE, CONFIRMATION, FAILURE, TIMEOUT, RESPONSE
}
