/*
 * Holds one lazily built shared instance that reads an XML config, converts MQMessage objects to
 * and from Kafka records as JSON, derives topic names from XMPP JIDs and issues message ids.
 * setConfigXml must run before the first getInstance, because the constructor reads its config
 * from that path. setServiceJID must run before generateMID so that ids carry the service prefix.
 */
package com.star.kafkamq.utils;

import com.star.common.utils.StringUtils;
import com.star.common.utils.XMLConfigProperties;

import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.json.JSONObject;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

public class KafkaGeneralUtils {
	private static final Logger Log = LoggerFactory.getLogger(KafkaGeneralUtils.class);
	private static KafkaGeneralUtils instance = null;
	private static String configPath = null;
	private static XMLConfigProperties properties = null;
	private String serviceJid;
	private MidRecord midRecord;

	private KafkaGeneralUtils() {
		try {
			properties = new XMLConfigProperties(configPath);
			String threads = properties.getProperty("MultiThreads");
			// A missing or empty MultiThreads value leaves MQTaskEngine at its own thread count,
			// while a non-numeric one makes Integer.parseInt throw NumberFormatException out of
			// the constructor.
			if (threads != null && !threads.equals("")) {
				MQTaskEngine.setThreads(Integer.parseInt(threads));
			}
			midRecord = new MidRecord();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setConfigXml(String configPath) {
		KafkaGeneralUtils.configPath = configPath;
	}

	public static KafkaGeneralUtils getInstance() {
		if (instance == null)
			instance = new KafkaGeneralUtils();
		return instance;
	}

	public XMLConfigProperties getXMLConfigProperties() {
		return properties;
	}

	public ProducerRecord<Integer, String> convertMQMessageToProducerRecord(MQMessage pushmessage) {
		JID to = new JID(pushmessage.getTo());
		if(to.getNode()!=null && !to.getNode().equals("")){
			String content = JSONObject.fromObject(pushmessage).toString();
			String topic = getTopic(to);
			// The key is random from 1 to 11. For example, Math.random() of 0.47 gives 4.7, which
			// rounds to 5, so the key is 6.
			int key =(int)(Math.round(Math.random()*10)+1);
			return new ProducerRecord<Integer, String>(topic, key, content);
		}
		// A JID with no node yields no record, so callers receive null.
		return null;
	}

	public String getTopic(JID to) {
		if (to.getNode() != null && !to.getNode().equals("")) {
			if (to.getResource() != null && !to.getResource().equals("*") && !to.getResource().equals("")) {
				return to.getNode()+"_"+to.getDomain() + "_" + to.getResource();
			}else{
				return to.getNode();
			}
		}else
			return  null;		
		
	}

	public MQMessage convertProducerRecordToMQMessage(ConsumerRecord<Integer, String> record) {
		String content = record.value();
		JSONObject json = JSONObject.fromObject(content);
		// Reverses the JSON serialization used when building the producer record, reading the
		// record value back into an MQMessage with json-lib.
		return (MQMessage) JSONObject.toBean(json, MQMessage.class);
	}

	public String generateMID() {
		// Format: <node>-<domain>-<resource>-mid-<counter padded to 7 digits>
		return serviceJid + "mid-" + StringUtils.getString(midRecord.getMid(), 7);
	}

	public void setServiceJID(String serviceJID) {
		JID jid = new JID(serviceJID);
		// Example: svc@host/r1 becomes svc-host-r1-, and generateMID then appends mid- and the
		// counter.
		this.serviceJid = jid.getNode() + "-" + jid.getDomain() + "-" + jid.getResource() + "-";
	}

	public class MidRecord {
		Long mid = 0L;
		ReadWriteLock lock = new ReentrantReadWriteLock();

		public MidRecord() {
			// Starts from a random value in 0 to 10000. Each getMid adds one before returning, so
			// the first id is at least 1.
			mid = Math.round(Math.random() * 10000);
		}

		public Long getMid() {
			Long next;
			// The increment and the read happen under the write lock, so two callers never get the
			// same value.
			lock.writeLock().lock();
			try {
				mid = mid + 1;
				next = mid;
			} finally {
				lock.writeLock().unlock();
			}
			return next;
		}
	}
}
