package com.star.kafkamq;

import com.star.kafkamq.utils.MQMessage;
import com.star.kafkamq.utils.MessageType;

import org.xmpp.packet.JID;

/**
 * A second program for MQContextTest: answers each message it receives with a message of the same
 * id, sent back from its listener to the sender.
 */
public class EchoPeer {
	public static void main(String[] args) {
		MQContext context = MQContextFactory.getNewMQContext("kafkamqpeer.xml");
		context.setPushPullListener(message -> {
			MQMessage answer = context.createMQMessage(new JID(message.getFrom()), MessageType.PUSH, message.getId());
			answer.setContent("<answer/>");
			context.push(answer);
		});
	}
}
