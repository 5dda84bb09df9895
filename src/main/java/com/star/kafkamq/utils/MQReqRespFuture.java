package com.star.kafkamq.utils;

import com.star.kafkamq.MQPushPullProvider;

public class MQReqRespFuture  {
	MQMessage response = null;

	MQPushPullProvider provider;
	String id;
	
	public MQReqRespFuture(String id,MQPushPullProvider provider) {
		this.id = id;
		this.provider = provider;
	}

	/**
	 * Waits up to 20 seconds for a response, then tells the provider to drop this id. An interrupt
	 * ends the wait the same way and stays set on the thread.
	 */
	public void join() {
		synchronized (this) {
			if (response == null) {
				try {
					//超过20秒获取不到应答，则将请求移除
					wait(20 * 1000);
					if (response == null) {
						provider.timeout(id);
					}
				} catch (InterruptedException e) {
					provider.timeout(id);
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public MQMessage getResponse() {
		return response;
	}

	public void setResponse(MQMessage response) {
		synchronized (this) {
			// Only the first response is kept; later ones are ignored.
			if (this.response == null) {
				this.response = response;
				notify();
			}
		}
	}
}
