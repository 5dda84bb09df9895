/*
 * Unit tests of topic naming and of the JSON conversion, run with kafkamqtest.xml as the
 * configuration.
 */
package com.star.kafkamq.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmpp.packet.JID;

public class KafkaGeneralUtilsTest {

	@BeforeAll
	public static void config() {
		// Points KafkaGeneralUtils at the test configuration before the tests call getInstance.
		KafkaGeneralUtils.setConfigXml("kafkamqtest.xml");
	}

	@Test
	public void topicFollowsTheRecipientJid() {
		KafkaGeneralUtils utils = KafkaGeneralUtils.getInstance();
		// A full JID maps to node_domain_resource. A bare JID and the resource * map to the node
		// alone, and a JID with no node has no topic.
		assertEquals("router_1.y_1", utils.getTopic(new JID("router@1.y/1")));
		assertEquals("router", utils.getTopic(new JID("router@1.y")));
		assertEquals("router", utils.getTopic(new JID("router@1.y/*")));
		assertNull(utils.getTopic(new JID("1.y/1")));
		// So a message to a JID without a node converts to no record.
		assertNull(utils.convertMQMessageToProducerRecord(new MQMessage("a@1.y/1", "1.y/1", MessageType.PUSH)));
	}

	@Test
	public void messageSurvivesTheJsonRoundTrip() {
		MQMessage message = new MQMessage("a@1.y/1", "router@1.y/1", MessageType.SUB);
		message.setId("a-1.y-1-mid-0000007");
		message.setContent("<iq app-id=\"x\"><item/></iq>");
		ProducerRecord<Integer, String> record = KafkaGeneralUtils.getInstance().convertMQMessageToProducerRecord(message);
		assertEquals("router_1.y_1", record.topic());
		MQMessage back = KafkaGeneralUtils.getInstance().convertProducerRecordToMQMessage(
				new ConsumerRecord<Integer, String>(record.topic(), 0, 0, record.key(), record.value()));
		// Comparing toString checks every field after the trip to JSON and back, including the
		// type enum and the quoted XML content.
		assertEquals(message.toString(), back.toString());
	}
}
