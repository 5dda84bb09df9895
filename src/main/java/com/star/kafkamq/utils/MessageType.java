/*
 * Message kinds with fixed integer codes 0 to 5. valueOf(int) turns a code back into its constant,
 * alongside the enum's own valueOf(String).
 */
package com.star.kafkamq.utils;

public enum MessageType {
	PUSH(0), PULL(1), PUB(2), SUB(3), UNSUB(4), MSUB(5);
	MessageType(int value) {
		this.value = value;
	}

	int value;

	public int getValue() {
		return value;
	}

	public static MessageType valueOf(int value) {
		switch (value) {
		case 0:
			return PUSH;
		case 1:
			return PULL;
		case 2:    
			return PUB;
		case 3:
			return SUB;
		case 4:
			return UNSUB;
		case 5:
			return MSUB;
		default:
			// Any code outside 0 to 5 gives null.
			return null;
		}
	}
}
