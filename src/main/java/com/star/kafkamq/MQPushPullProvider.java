/*
 * Moves MQMessage objects between the application and Kafka. push and pushBIO tag the content with
 * the caller's app id and put it on one shared queue, which PushHandler threads drain into the
 * producer. One PullHandler thread polls the consumer, commits and converts each record. It
 * completes the waiting request future whose id matches, or else passes the message to the
 * single-message listener or the batch listener. The queue and bioMap are shared by all of these
 * threads.
 */
package com.star.kafkamq;

import com.star.common.context.StarContextHolder;
import com.star.common.utils.StringUtils;
import com.star.common.utils.XMLConfigProperties;
import com.star.kafkamq.utils.KafkaFactory;
import com.star.kafkamq.utils.KafkaGeneralUtils;
import com.star.kafkamq.utils.MQMessage;
import com.star.kafkamq.utils.MQPullBatchListner;
import com.star.kafkamq.utils.MQPullListner;
import com.star.kafkamq.utils.MQReqRespFuture;
import com.star.kafkamq.utils.MQTaskEngine;
import com.star.kafkamq.utils.WrapMQPullBatchListner;
import com.star.kafkamq.utils.WrapMQPullListner;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XMPPPacketReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

public class MQPushPullProvider {

	private final static Logger Log = LoggerFactory
			.getLogger(MQPushPullProvider.class);

	XMLConfigProperties properties;
	Producer<Integer, String> producer;
	Consumer<Integer, String> consumer;
	// 唯一发送队列
	BlockingQueue<MQMessage> sharedQueue = new LinkedBlockingQueue<MQMessage>();

	/**
	 * A single reader is shared by every pushing thread, so attachAppId parses only inside
	 * synchronized (this).
	 */
	private XMPPPacketReader sxreader = new XMPPPacketReader();
	
	// PUSH HANDLER
	PushHandler pushHander;
	/**
	 * This default is replaced in start by the pushThreads property when that property is
	 * non-empty.
	 */
	int pushTreads = 8;
	// PUll HANDLER
	PullHandler pullHander;

	WrapMQPullListner listener = null;
	private WrapMQPullBatchListner batchListner = null;
	// BIO WATCH SET
	Map<String, MQReqRespFuture> bioMap = new ConcurrentHashMap<String, MQReqRespFuture>();

	public MQPushPullProvider() {
		properties = KafkaGeneralUtils.getInstance().getXMLConfigProperties();
	}
	
	public void push(MQMessage mqMessage) {
		try {
			// Tagging runs on the caller's thread before queueing; any failure, including an
			// interrupt while putting, is only logged and the message is dropped.
			attachAppId(mqMessage);
			sharedQueue.put(mqMessage);
		} catch (Throwable e) {
			Log.error("exception : ", e);
		}
	}
	
	// 在消息根元素上附加 app-id 属性，内容无法解析时保持原样
	private void attachAppId(MQMessage mqMessage) {
		String appid = StarContextHolder.getInstance().getAppId();
		if (StringUtils.isNull(appid)) {
			return;
		}
		String content = mqMessage.getContent();
		Element doc = null;
		try {
			synchronized (this) {
				// For <iq><item/></iq> with app id A, the root iq gains app-id="A" and the content
				// is replaced by the reserialised tree; a parse error skips both steps and leaves
				// the content as it was.
				doc = sxreader.read(new StringReader(content)).getRootElement();
				doc.addAttribute("app-id", appid);
				mqMessage.setContent(doc.asXML());
			}
		} catch (DocumentException | IOException | XmlPullParserException e) {
		}
	}

	public synchronized void setListener(MQPullListner listener) {
		// Only the first listener is kept; later calls do nothing until removeListener clears it.
		if (this.listener == null) {
			this.listener = new WrapMQPullListner(listener);
		}
	}
	
	public synchronized void setBatchListener(MQPullBatchListner listener) {
		if (batchListner == null) {
			batchListner = new WrapMQPullBatchListner(listener);
		}
	}

	public void removeListener() {
		listener = null;
	}
	
	public void removeBatchListener() {
		batchListner = null;
	}

	public void start() {
		producer = KafkaFactory.generaterProducer();
		consumer = KafkaFactory.generaterConsumer();
		pullHander = new PullHandler();
		// The poll thread is submitted before pushThreads is parsed, so a non-numeric value throws
		// from start after polling has begun and no push threads are started.
		MQTaskEngine.getInstance().submitSingle(pullHander);
		String sthreads = properties.getProperty("pushThreads");
		if (sthreads != null && !sthreads.equals("")) {
			pushTreads = Integer.parseInt(sthreads);
		}
		for (int i = 0; i < pushTreads; i++) {
			MQTaskEngine.getInstance().submitSingle(new PushHandler());
		}
	}

	public MQReqRespFuture pushBIO(MQMessage mqMessage) {
		MQReqRespFuture future = null;
		String id = mqMessage.getId();
		// Messages without an id are never queued.
		if (id != null && !id.equals("")) {
			future = new MQReqRespFuture(id,this);
			// The future is registered before the message is queued, so a fast reply already finds
			// it in bioMap.
			bioMap.put(id, future);
			try {
				attachAppId(mqMessage);
				sharedQueue.put(mqMessage);
			} catch (InterruptedException e) {
				// The future stays registered but the message is not sent.
				Thread.currentThread().interrupt();
			}
		}
		return future;
	}
	
	public void timeout(String id) {
		bioMap.remove(id);
	}
	
	public void stop() {
		producer.close();
	}

	public class PushHandler implements Runnable {

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					MQMessage pushmessage = sharedQueue.take();
					ProducerRecord<Integer, String> record = KafkaGeneralUtils
							.getInstance().convertMQMessageToProducerRecord(
									pushmessage);
					try {
						// A failed send is dropped: the message has already left the queue and is
						// not retried.
						producer.send(record);
						Log.debug("sendMessage :{}", pushmessage.toString());
					} catch (Exception e) {
						// 发送失败时忽略，不做本地重试
					}
				} catch (InterruptedException e) {
					Log.error("send message InterruptedException:{}", e);
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.error("send message error:{}", e);
				}
			}
			Log.error("push stop");
			// Every exiting push thread calls stop, which closes the producer that the remaining
			// push threads share.
			stop();
		}
	}

	public class PullHandler implements Runnable {
		int listSize = 100;

		@Override
		public void run() {
			// Kept across polls, so a partial batch left when a poll's last record is a reply or
			// unconvertible stays here until a later batch record flushes it.
			List<MQMessage> pullMessages = null;
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// Waits up to 20 ms; an empty result loops back to recheck interruption.
					ConsumerRecords<Integer, String> records = consumer.poll(20);
					if (records == null || records.count() == 0) {
						continue;
					}
					// Offsets are committed before any record is handled, so records whose
					// handling throws are not redelivered.
					consumer.commitSync();
					
					Iterator<ConsumerRecord<Integer, String>> iter = records.iterator();
					while(iter.hasNext()) {
						ConsumerRecord<Integer, String> record = iter.next();						
						MQMessage pullMessage = KafkaGeneralUtils
								.getInstance().convertProducerRecordToMQMessage(record);
						
						Map<String, Thread> threads = MQTaskEngine.getInstance().getThreads();
						Iterator<Thread> titers = threads.values().iterator();
						while (titers.hasNext()) {
							Thread thread = titers.next();
							Log.debug("threadid:"+thread.getId() + " status:" + thread.getState().name());
						}
						if (pullMessage != null) {
							String id = pullMessage.getId();
							// A reply consumes its bioMap entry, so it completes exactly one
							// request and never reaches the listeners.
							MQReqRespFuture future = id != null ? bioMap.remove(id) : null;
							if (future != null) {
								future.setResponse(pullMessage);
								Log.debug("bio get:{}", pullMessage.getContent());
							} else {
								Log.debug("not bio get:{}", pullMessage.toString());
								// The single-message listener takes precedence; the batch listener
								// gets messages only while no single listener is set.
								if (listener != null) {
									MQTaskEngine.getInstance().submit(
											new PullDispatchTask(pullMessage));
								} else if (batchListner != null) {
									if (pullMessages == null) {
										pullMessages = new ArrayList<MQMessage>(listSize);
									}
									pullMessages.add(pullMessage);
									// 凑满一批或本次拉取的最后一条时再分发
									if (pullMessages.size() < listSize && iter.hasNext()) {
										continue;
									}
									MQTaskEngine.getInstance().submit(
											new PullBatchDispatchTask(
											pullMessages));
									pullMessages = null;
								}
							}
						}
					}
				} catch (Exception e) {
					Log.error("dealer error", e);
				}
			}
			// Reached only after interruption; exceptions inside the loop are logged and polling
			// continues.
			consumer.close();
			Log.error("poll stop");
		}
	}

	private class PullDispatchTask implements Runnable {
		MQMessage message;
		/**
		 * Captured when the task is built, so a later removeListener does not stop tasks already
		 * queued.
		 */
		WrapMQPullListner listener = MQPushPullProvider.this.listener;

		public PullDispatchTask(MQMessage message) {
			this.message = message;
		}

		@Override
		public void run() {
			listener.messageRecived(message);
		}
	}
	
	private class PullBatchDispatchTask implements Runnable {
		List<MQMessage> messages;
		WrapMQPullBatchListner batchListner = MQPushPullProvider.this.batchListner;

		public PullBatchDispatchTask(List<MQMessage> messages) {
			this.messages = messages;
		}

		@Override
		public void run() {
			batchListner.messageRecived(messages);
		}
	}

}
