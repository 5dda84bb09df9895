/*
 * Ordered integration tests against a live broker that share one MQContext, one EchoPeer process
 * and the received map, so each test runs on the listeners and threads the earlier ones left.
 * Listeners record each message id with the app id their thread held, and waitFor polls that map
 * until the expected ids show up.
 */
package com.star.kafkamq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.star.common.context.StarContextHolder;
import com.star.kafkamq.utils.MQMessage;
import com.star.kafkamq.utils.MQReqRespFuture;
import com.star.kafkamq.utils.MQTaskEngine;
import com.star.kafkamq.utils.MessageType;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.xmpp.packet.JID;

/**
 * Every job of MQContext against the broker that broker/kafka.sh starts. One context serves the
 * whole JVM; EchoPeer runs as a second program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MQContextTest {
	/**
	 * Matches the from that test 2 expects on every created message, so pushes to it come back to
	 * this context's own listeners.
	 */
	static final JID SELF = new JID("test@1.y/t1");
	static MQContext context;
	static Process peer;
	// id of each message a listener got -> the app id it ran with ("" for none)
	static final Map<String, String> received = new ConcurrentHashMap<String, String>();

	@BeforeAll
	public static void start() throws Exception {
		peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), EchoPeer.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/echopeer.log")).start();
		context = MQContext.getInstance("kafkamqtest.xml");
		context.start();
	}

	@AfterAll
	public static void stopPeer() {
		peer.destroy();
	}

	static MQMessage message(JID to, String content) {
		MQMessage message = context.createMQMessage(to, MessageType.PUSH, null);
		message.setContent(content);
		return message;
	}

	static void record(MQMessage message) {
		String appId = StarContextHolder.getInstance().getAppId();
		// merge joins repeat deliveries with |, so a message delivered twice records app-3|app-3
		// and fails the checks for a single delivery.
		received.merge(message.getId(), appId == null ? "" : appId, (a, b) -> a + "|" + b);
	}

	static void pushWithAppId(MQMessage message, String appId) {
		StarContextHolder.getInstance().putAppId(appId);
		context.push(message);
		// Cleared at once so that later pushes from the test thread carry no app id.
		StarContextHolder.getInstance().remove();
	}

	static void waitFor(String... ids) throws InterruptedException {
		// At most 300 polls of 100 ms, about 30 seconds. It returns without failing and leaves any
		// missing ids to the assertions that follow.
		for (int i = 0; i < 300 && !received.keySet().containsAll(List.of(ids)); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	@Order(1)
	public void startRunsThePullAndPushThreads() {
		Map<String, Thread> threads = MQTaskEngine.getInstance().getThreads();
		// Expects three single threads, written as one plus two, all alive after start().
		assertEquals(1 + 2, threads.size());
		threads.values().forEach(t -> assertTrue(t.isAlive()));
	}

	@Test
	@Order(2)
	public void createMQMessageSetsFromAndIds() {
		MQMessage first = context.createMQMessage(new JID("router@1.y/1"), MessageType.PUSH, null);
		MQMessage second = context.createMQMessage(new JID("router@1.y/1"), MessageType.PUSH, null);
		assertEquals("test@1.y/t1", first.getFrom());
		assertEquals("router@1.y/1", first.getTo());
		// The id is the from JID with @ and / turned into -, then -mid- and seven digits.
		// substring(16) skips the 16 characters of test-1.y-t1-mid-, so consecutive ids differ by
		// one.
		assertTrue(first.getId().matches("test-1\\.y-t1-mid-\\d{7}"), first.getId());
		assertEquals(Long.parseLong(first.getId().substring(16)) + 1, Long.parseLong(second.getId().substring(16)));
		assertEquals("given", context.createMQMessage(SELF, MessageType.PULL, "given").getId());
	}

	@Test
	@Order(3)
	public void pushReachesTheListenerOnceWithItsAppId() throws Exception {
		List<String> contents = new CopyOnWriteArrayList<String>();
		context.setPushPullListener(m -> {
			record(m);
			contents.add(m.getContent());
		});
		// The test expects this second listener to be ignored, and its end asserts that it never
		// ran.
		context.setPushPullListener(m -> received.put("second listener", ""));
		MQMessage full = message(SELF, "<iq><item/></iq>");
		MQMessage node = message(new JID("test@1.y"), "not xml");
		pushWithAppId(full, "app-3");
		pushWithAppId(node, "app-3");
		// A JID with no node has no topic (see KafkaGeneralUtilsTest), so no listener should see
		// this message.
		context.push(message(new JID("1.y"), "<iq/>"));
		waitFor(full.getId(), node.getId());
		assertEquals("app-3", received.get(full.getId()));
		// Non-XML content has no root element to carry app-id, so this message arrives without an
		// app id. The XML message gains the attribute on its root.
		assertEquals("", received.get(node.getId()));
		assertTrue(contents.contains("<iq app-id=\"app-3\"><item/></iq>"), contents.toString());
		assertTrue(contents.contains("not xml"));

		context.removePullListener();
		MQMessage late = message(SELF, "<iq/>");
		context.push(late);
		Thread.sleep(3000);
		assertNull(received.get(late.getId()));
		assertNull(received.get("second listener"));
	}

	@Test
	@Order(4)
	public void batchListenerGetsGroupsOfOneAppId() throws Exception {
		context.setPushPullBatchListener(list -> {
			assertTrue(list.size() <= 100);
			list.forEach(MQContextTest::record);
		});
		MQMessage a = message(SELF, "<iq/>");
		MQMessage b = message(SELF, "<iq><x/></iq>");
		MQMessage plain = message(SELF, "<iq/>");
		MQMessage broken = message(SELF, "not xml");
		pushWithAppId(a, "app-4");
		pushWithAppId(b, "app-4");
		context.push(plain);
		context.push(broken);
		waitFor(a.getId(), b.getId(), plain.getId(), broken.getId());
		assertEquals("app-4", received.get(a.getId()));
		assertEquals("app-4", received.get(b.getId()));
		assertEquals("", received.get(plain.getId()));
		assertEquals("", received.get(broken.getId()));
		context.removePullBatchListener();
	}

	@Test
	@Order(5)
	public void requestIsAnsweredByItsOwnIdOnly() throws Exception {
		context.setPushPullListener(MQContextTest::record);
		MQMessage toSelf = message(SELF, "<iq/>");
		MQReqRespFuture future = context.request(toSelf);
		future.join();
		assertEquals(toSelf.getId(), future.getResponse().getId());
		// The request loops back to SELF with its own id, and that answer completes the future
		// instead of reaching the listener.
		assertNull(received.get(toSelf.getId()));

		MQMessage toPeer = message(new JID("peer@1.y/p1"), "<iq/>");
		StarContextHolder.getInstance().putAppId("app-5");
		future = context.request(toPeer);
		StarContextHolder.getInstance().remove();
		future.join();
		assertNotNull(future.getResponse());
		assertEquals("peer@1.y/p1", future.getResponse().getFrom());
		// EchoPeer answers with <answer/>. The expected app-id attribute shows that app-5 went to
		// the peer with the request and came back in its reply.
		assertEquals("<answer app-id=\"app-5\"/>", future.getResponse().getContent());

		MQMessage noId = message(SELF, "<iq/>");
		noId.setId(null);
		// Without an id no answer could be matched, so request returns null.
		assertNull(context.request(noId));
	}

	@Test
	@Order(6)
	public void unansweredRequestTimesOutAndALateAnswerGoesToTheListener() throws Exception {
		MQMessage toNobody = message(new JID("nobody@1.y/n1"), "<iq/>");
		MQReqRespFuture future = context.request(toNobody);
		future.join();
		assertNull(future.getResponse());
		// A late answer carrying the timed-out id is expected at the listener, and the finished
		// future stays empty.
		context.push(context.createMQMessage(SELF, MessageType.PUSH, toNobody.getId()));
		waitFor(toNobody.getId());
		assertNull(future.getResponse());
		assertEquals("", received.get(toNobody.getId()));
	}

	@Test
	@Order(7)
	public void stopClosesTheProducerAndInterruptedThreadsEnd() throws Exception {
		context.stop();
		MQMessage afterStop = message(SELF, "<iq/>");
		context.push(afterStop);
		Thread.sleep(3000);
		assertNull(received.get(afterStop.getId()));

		// Pushes after stop are expected to be lost. After that, interrupting each single thread
		// must end it within 10 seconds.
		Collection<Thread> threads = MQTaskEngine.getInstance().getThreads().values();
		threads.forEach(Thread::interrupt);
		for (Thread thread : threads) {
			thread.join(10000);
			assertFalse(thread.isAlive(), thread.getName());
		}
	}
}
