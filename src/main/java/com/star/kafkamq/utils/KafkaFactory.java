/*
 * Builds Kafka clients with Integer keys and String values, reading the broker list and consumer
 * settings from the XML configuration that KafkaGeneralUtils holds. The producer needs only the
 * bootstrap servers. The consumer also takes its group, its offset reset policy and the jid whose
 * topics it subscribes to. Each call opens a new client, and closing it is left to the caller.
 */
package com.star.kafkamq.utils;

import com.star.common.utils.XMLConfigProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.xmpp.packet.JID;

/**
 * Builds the producer and consumer from the XML settings.
 */
public class KafkaFactory {

	public static Producer<Integer, String> generaterProducer() {
		XMLConfigProperties config = KafkaGeneralUtils.getInstance().getXMLConfigProperties();
		Properties props = new Properties();
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, config.getProperty("bootstrapServers"));
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, IntegerSerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		return new KafkaProducer<Integer, String>(props);
	}

	/**
	 * The consumer is subscribed to the topics this service's jid receives on: its full JID's
	 * and its node's.
	 */
	public static Consumer<Integer, String> generaterConsumer() {
		XMLConfigProperties config = KafkaGeneralUtils.getInstance().getXMLConfigProperties();
		Properties props = new Properties();
		props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, config.getProperty("bootstrapServers"));
		props.put(ConsumerConfig.GROUP_ID_CONFIG, config.getProperty("groupId"));
		props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, config.getProperty("autoOffsetReset"));
		// With auto commit off, offsets move only when the code polling this consumer commits
		// them. A restarted group re-reads from its last commit, or, if it has none, from where
		// autoOffsetReset points.
		props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
		props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, IntegerDeserializer.class.getName());
		props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		Consumer<Integer, String> consumer = new KafkaConsumer<Integer, String>(props);
		JID jid = new JID(config.getProperty("jid"));
		consumer.subscribe(new HashSet<String>(Arrays.asList(
				KafkaGeneralUtils.getInstance().getTopic(jid), jid.getNode())));
		return consumer;
	}
}
