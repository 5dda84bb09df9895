/*
 * Wraps a batch listener so that each delegate call runs with the app id from the messages' XML
 * content held in StarContextHolder. Incoming batches are split into groups by app-id, and the
 * delegate is called once per group, with the context set before the call and cleared after it.
 */
package com.star.kafkamq.utils;

import com.star.common.context.StarContextHolder;
import com.star.common.utils.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XMPPPacketReader;
import org.xmlpull.v1.XmlPullParserException;

public class WrapMQPullBatchListner implements MQPullBatchListner {

	private MQPullBatchListner listener;
	XMPPPacketReader sxreader = new XMPPPacketReader();

	public WrapMQPullBatchListner(MQPullBatchListner listener) {
		super();
		this.listener = listener;
	}

	/**
	 * @see com.star.kafkamq.utils.MQPullBatchListner#messageRecived(java.util.List)
	 */
	@Override
	public void messageRecived(List<MQMessage> mqMessages) {
		Map<String, List<MQMessage>> mapMessages = extractMessage(mqMessages);
		// Groups come from a HashMap, so their delivery order is unspecified, and an empty batch
		// never reaches the delegate.
		for(Map.Entry<String, List<MQMessage>> entry : mapMessages.entrySet()){
			try {	
				initContext(entry.getKey());
				listener.messageRecived(entry.getValue());
			} finally {
				// Clearing in finally keeps one group's app id from leaking to the next group or
				// to later work on this thread, even when the delegate throws.
				removeContext();
			}
		}
	}

	private void initContext(String appId) {
		if (!StringUtils.isNull(appId))
			StarContextHolder.getInstance().putAppId(appId);
	}
	
	// Groups messages by the app-id attribute of their XML content; unparsable messages join group ""
	private Map<String,List<MQMessage>> extractMessage(List<MQMessage> mqMessages){
		Map<String,List<MQMessage>> mapMessages = new HashMap<String,List<MQMessage>>();
		for(MQMessage mqMessage : mqMessages){
			String content = mqMessage.getContent();
			Element doc = null;
			try {
				// The reader is shared by this wrapper, so parsing is serialized when several
				// threads use the same wrapper.
				synchronized(this){
					doc = sxreader.read(new StringReader(content)).getRootElement();
					String appid = doc.attributeValue("app-id");
					// Messages that lack the attribute share the "" group with unparsable ones.
					if(null == appid){
						appid = "";
					}
					List<MQMessage> mqList = mapMessages.get(appid);
					if(mqList==null){
						mqList = new ArrayList<MQMessage>();
						mapMessages.put(appid, mqList);
					}
					mqList.add(mqMessage);
				}
			} catch (DocumentException | IOException | XmlPullParserException e) {
				// Like the single listener, the delegate still receives it, with no app id set.
				mapMessages.computeIfAbsent("", k -> new ArrayList<MQMessage>()).add(mqMessage);
			}
		}
		return mapMessages;
	}

	private void removeContext() {
		StarContextHolder.getInstance().remove();
	}

}
