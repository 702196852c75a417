/*
 * Event codes carried in the one-byte type field of a bridge frame header. valueOf maps a byte
 * back to its event, and any byte outside 0 to 4 becomes NULL, which the frame reader ignores.
 */
package com.lanmeza.snet;

public enum BridgeEventType {
	NULL((byte)0),READ_INCOMPLETE((byte)1),READ_COMPLETE((byte)2),CONNECT((byte)3),DISCONNECT((byte)4);
	
	public final byte intVal;
	
	private BridgeEventType(byte intVal) {
		this.intVal = intVal;
	}
	
	public static BridgeEventType valueOf(byte intVal) {
		switch(intVal){
		case 0: return NULL;
		case 1:return READ_INCOMPLETE;
		case 2: return READ_COMPLETE;
		case 3: return CONNECT;
		case 4: return DISCONNECT;
		}
		return NULL;
	  }
}
