package com.star.kafkamq.utils;

/**
 * A message exchanged between services: from and to are JID strings. Getters and setters let
 * json-lib turn it into JSON and back.
 */
public class MQMessage {
	private String id;
	private String from;
	private String to;
	private MessageType type;
	private String content;

	public MQMessage() {
	}

	public MQMessage(String from, String to, MessageType type) {
		this.from = from;
		this.to = to;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "MQMessage [id=" + id + ", from=" + from + ", to=" + to + ", type=" + type
				+ ", content=" + content + "]";
	}
}
