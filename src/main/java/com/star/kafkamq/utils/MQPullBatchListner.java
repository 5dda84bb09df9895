/*
 * Callback that receives a batch of pulled MQ messages at once.
 */
package com.star.kafkamq.utils;

import java.util.List;

public interface MQPullBatchListner {
	public void messageRecived(List<MQMessage> mqMessages);
}
