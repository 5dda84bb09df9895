/*
 * Tests the listener wrappers without a broker. The wrapper reads app-id from the root of the XML
 * content, sets it on the thread while the listener runs, and clears it afterwards even when the
 * listener throws.
 */
package com.star.kafkamq.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.star.common.context.StarContextHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class WrapListnerTest {

	private static MQMessage message(String content) {
		MQMessage message = new MQMessage("a@1.y/1", "b@1.y/1", MessageType.PUSH);
		message.setContent(content);
		return message;
	}

	@Test
	public void singleListenerRunsWithTheAppIdAndClearsIt() {
		// Array slots let the lambdas hand results out, because locals they capture must be
		// effectively final.
		String[] seen = new String[2];
		new WrapMQPullListner(m -> seen[0] = StarContextHolder.getInstance().getAppId())
				.messageRecived(message("<iq app-id=\"app-1\"/>"));
		assertEquals("app-1", seen[0]);
		assertNull(StarContextHolder.getInstance().getAppId());

		// Content that does not parse still reaches the listener unchanged.
		new WrapMQPullListner(m -> seen[1] = m.getContent()).messageRecived(message("not xml"));
		assertEquals("not xml", seen[1]);

		assertThrows(IllegalStateException.class, () -> new WrapMQPullListner(m -> {
			throw new IllegalStateException();
		}).messageRecived(message("<iq app-id=\"app-2\"/>")));
		assertNull(StarContextHolder.getInstance().getAppId());
	}

	@Test
	public void batchIsGroupedByAppIdAndKeepsWhatDoesNotParse() {
		Map<String, Integer> sizes = new HashMap<String, Integer>();
		new WrapMQPullBatchListner(list -> sizes.put(String.valueOf(StarContextHolder.getInstance().getAppId()), list.size()))
				.messageRecived(Arrays.asList(message("<iq app-id=\"x\"/>"), message("<iq/>"),
						message("<iq app-id=\"x\"><item/></iq>"), message("not xml"), message("<iq app-id=\"y\"/>")));
		// Five messages make three calls. x gets two, the message without app-id and the non-XML
		// one share the null group (which String.valueOf prints as "null"), and y gets one.
		assertEquals(Map.of("x", 2, "null", 2, "y", 1), sizes);
		assertNull(StarContextHolder.getInstance().getAppId());
	}
}
