/*
 * Builds a fresh context for the given config file and starts it.
 */
package com.star.kafkamq;

public class MQContextFactory {
	public static MQContext getNewMQContext(String config) {
		MQContext mqContext = new MQContext(config);
		mqContext.start();
		return mqContext;
	}
}
