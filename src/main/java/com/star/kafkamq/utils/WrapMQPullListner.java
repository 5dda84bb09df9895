/*
 * Wraps a single-message listener so the delegate runs with the app-id attribute from the
 * message's XML content placed in StarContextHolder. The context is cleared again once the
 * delegate returns or throws.
 */
package com.star.kafkamq.utils;

import com.star.common.context.StarContextHolder;
import com.star.common.utils.StringUtils;

import java.io.IOException;
import java.io.StringReader;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XMPPPacketReader;
import org.xmlpull.v1.XmlPullParserException;

public class WrapMQPullListner implements MQPullListner {

	private MQPullListner listener;
	XMPPPacketReader sxreader = new XMPPPacketReader();

	public WrapMQPullListner(MQPullListner listener) {
		super();
		this.listener = listener;
	}

	/**
	 * @see com.star.kafkamq.utils.MQPullListner#messageRecived(com.star.kafkamq.utils.MQMessage)
	 */
	@Override
	public void messageRecived(MQMessage mqMessage) {
			try {
				initContext(mqMessage);
				listener.messageRecived(mqMessage);
			} finally {
				removeContext();
			}
	}


	private void initContext(MQMessage mqMessage) {
		String content = mqMessage.getContent();
		Element doc = null;
		try {
			// Parsing uses this wrapper's shared reader, so it is serialized across the threads
			// that use the wrapper.
			synchronized(this){
				doc = sxreader.read(new StringReader(content)).getRootElement();
				String appid = doc.attributeValue("app-id");
				if (!StringUtils.isNull(appid)){
					StarContextHolder.getInstance().putAppId(appid);
				}
			}
		} catch (DocumentException | IOException | XmlPullParserException e) {
			// Unparsable content leaves no app id set, yet the delegate is still called.
			return ;
		}
	}

	/**
	 * Runs even when initContext set nothing.
	 */
	private void removeContext() {
		StarContextHolder.getInstance().remove();
	}

}
