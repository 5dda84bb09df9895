/*
 * Callback that receives each pulled MQ message one at a time.
 */
package com.star.kafkamq.utils;

public interface MQPullListner {
	public void messageRecived(MQMessage mQMessage);

}
