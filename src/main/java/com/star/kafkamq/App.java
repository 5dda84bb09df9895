/*
 * Loads log4j settings from src/main/resources/conf, starts a messaging context from
 * kafkamqconfig.xml and pushes one PUSH message with an iq payload. It then sleeps for 30 seconds
 * so the background threads can deliver the message, and then stops the context.
 */
package com.star.kafkamq;

import com.star.kafkamq.utils.MQMessage;
import com.star.kafkamq.utils.MessageType;

import java.io.File;

import org.apache.log4j.xml.DOMConfigurator;
import org.xmpp.packet.JID;

public class App {
	public static void main(String[] args) {
		System.out.println( "Hello World!" );
		System.setProperty("home", "src/main/resources");
		String LOG4J_XML = System.getProperty("home") + File.separator + "conf" + File.separator + "log4j.xml";
		DOMConfigurator.configure(LOG4J_XML);
		MQContext instance = MQContextFactory.getNewMQContext("kafkamqconfig.xml");
		
		JID to = new JID("router@1.y/1");
		MQMessage message = instance.createMQMessage(to, MessageType.PUSH, null);
		message.setContent("<iq><item/></iq>");
		instance.push(message);
		
		try {
			Thread.sleep(30000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		instance.stop();
	}
}
