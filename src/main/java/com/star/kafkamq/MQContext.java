/*
 * Front end to the push/pull provider. The constructor records the config file name. start()
 * schedules a keep-alive log, registers a shutdown hook, reads the service jid and starts the
 * provider. The other methods delegate to that provider. Because the provider and jid are only set
 * in start(), the listener, push, request and createMQMessage calls all rely on start having run
 * first.
 */
package com.star.kafkamq;

import com.star.kafkamq.utils.KafkaGeneralUtils;
import com.star.kafkamq.utils.MQMessage;
import com.star.kafkamq.utils.MQPullBatchListner;
import com.star.kafkamq.utils.MQPullListner;
import com.star.kafkamq.utils.MQReqRespFuture;
import com.star.kafkamq.utils.MessageType;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

public class MQContext {
	private static final Logger Log = LoggerFactory.getLogger(MQContext.class);
	/**
	 * Used only by getInstance; the factory and the public constructor create separate contexts
	 * that never touch it.
	 */
	static MQContext instance = null;
	MQPushPullProvider provider;
	ScheduledThreadPoolExecutor executor = null;
	String jid = null; 

	public MQContext(String config) {
		KafkaGeneralUtils.setConfigXml(config);
	}

	/**
	 * Returns the first context created through this method; later calls ignore their config
	 * argument.
	 */
	public static MQContext getInstance(String config) {
		if (instance == null) {
			instance = new MQContext(config);
		}
		return instance;
	}

	public void start() {
		executor = new ScheduledThreadPoolExecutor(1);
		// The first run fires immediately, then 20 seconds after each previous run ends.
		executor.scheduleWithFixedDelay(new StartRunnable(), 0, 20,
				TimeUnit.SECONDS);
		
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
		
		// Read only after the constructor's setConfigXml has pointed the utilities at the config
		// file.
		jid = KafkaGeneralUtils.getInstance().getXMLConfigProperties()
				.getProperty("jid");
		KafkaGeneralUtils.getInstance().setServiceJID(jid);
		
		provider = new MQPushPullProvider();
		provider.start();
	}

	public void setPushPullListener(MQPullListner listner) {
		provider.setListener(listner);
	}

	public void removePullListener() {
		provider.removeListener();
	}
	
	public void setPushPullBatchListener(MQPullBatchListner listener) {
		provider.setBatchListener(listener);
	}
	
	public void removePullBatchListener() {
		provider.removeBatchListener();
	}

	public void push(MQMessage mqMessage) {
		provider.push(mqMessage);
	}

	/**
	 * Closes the producer and ends the keep-alive; the consumer is closed by the pull loop when its
	 * thread is interrupted.
	 */
	public void stop() {
		executor.shutdown();
		provider.stop();
	}

	/*
	 * BIO 请求：响应通过返回的 future 获取；消息没有 id 时返回 null
	 */
	public MQReqRespFuture request(MQMessage mqMessage) {
		return provider.pushBIO(mqMessage);
	}
	
	public MQMessage createMQMessage(JID to, MessageType type, String id) {
		// The sender is the jid read in start, so it is null if start has not run.
		MQMessage result = new MQMessage(jid, to.toString(), type);
		if (id == null) {
			result.setId(KafkaGeneralUtils.getInstance().generateMID());
		} else {
			result.setId(id);
		}
		return result;
	}

	private class ShutdownHookThread extends Thread {
		@Override
		public void run() {
			Log.info("Server halted");
			System.err.println("Server halted");
		}
	}
	
	public class StartRunnable implements Runnable {
		@Override
		public void run() {
			// 周期性的保活日志
			Log.info("mq keepAlive");
		}
	}
	
}
