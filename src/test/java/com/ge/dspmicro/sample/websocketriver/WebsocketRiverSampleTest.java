/*
 * Tests WebsocketRiverSample through Host, which binds a river and activates the component. The
 * test acts as the ZeroMQ publisher on port 35698, and its river is a lambda that queues each
 * request's data as a UTF-8 string. Each test activates the sample, waits for its subscription,
 * publishes two-frame messages (the topic "sensors", then JSON) and checks what arrives in the
 * queue. Deactivation must stop forwarding and end every thread the sample started.
 */
package com.ge.dspmicro.sample.websocketriver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ge.dspmicro.host.Host;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class WebsocketRiverSampleTest {

    /**
     * The river may be called from a thread the sample owns, so a blocking queue lets the test
     * wait with a timeout; poll gives null when nothing arrives in time.
     */
    private final BlockingQueue<String> payloads = new LinkedBlockingQueue<>();
    private final IWebsocketSend river =
            request -> payloads.add(new String(request.getData().readAllBytes(), StandardCharsets.UTF_8));
    private final ZContext zmq = new ZContext();
    private ZMQ.Socket publisher;

    @Before
    public void bindPublisher() {
        // XPUB rather than PUB, so that recv hands back the subscriber's subscription message;
        // activate() waits for it so that the first publish is not sent before any subscriber is
        // connected.
        publisher = zmq.createSocket(SocketType.XPUB);
        publisher.setReceiveTimeOut(10000);
        publisher.bind("tcp://*:35698");
    }

    @After
    public void closePublisher() {
        // Closing the context also closes the publisher, which frees the port for the next test's
        // bind.
        zmq.close();
    }

    private WebsocketRiverSample activate() throws Exception {
        WebsocketRiverSample sample = Host.start(river);
        // recv gives null once the 10 second receive timeout passes with no subscription, which
        // fails here.
        assertNotNull("no subscription", publisher.recv());
        return sample;
    }

    private void publish(String contents) {
        // The topic goes out as its own frame ahead of the JSON content, through sendMore.
        publisher.sendMore("sensors");
        publisher.send(contents);
    }

    @Test
    public void forwardsWhileActiveAndStopsOnDeactivation() throws Exception {
        // A snapshot of the running threads, so that assertAllEnded checks only the threads
        // started after this point.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        WebsocketRiverSample sample = activate();
        publish("{\"name\": \"arm.temp\", \"datapoints\": [[1700000000000, 21.5, 3]]}");
        assertNotNull(payloads.poll(5, SECONDS));

        Host.stop(sample, river);
        assertAllEnded(before);
        publish("{\"name\": \"arm.temp\", \"datapoints\": [[1700000000001, 22.0, 3]]}");
        // After stop, a published message must not reach the queue within one second.
        assertNull(payloads.poll(1, SECONDS));

        // Deactivated before its receiver has started.
        Host.stop(Host.start(river), river);
        assertAllEnded(before);
    }

    private static void assertAllEnded(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread gets up to 10 seconds to end. Threads already running at the
                // snapshot are ignored, including any that the publisher's context started in
                // bindPublisher.
                thread.join(10000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }

    @Test
    public void sendsEachReadableDatapointAndDropsTheRest() throws Exception {
        WebsocketRiverSample sample = activate();
        // The expected results, in order: [1, 21.5, 3] becomes GOOD; [2, 7, 1] becomes BAD; [3,
        // 8.5] has no quality and is dropped; [4, 9.5, 9] becomes NOT_SUPPORTED. "not json" sends
        // nothing, and arm.load with quality 2 becomes UNCERTAIN.
        publish("{\"name\": \"arm.temp\", \"datapoints\": [[1, 21.5, 3], [2, 7, 1], [3, 8.5], [4, 9.5, 9]]}");
        publish("not json");
        publish("{\"name\": \"arm.load\", \"datapoints\": [[5, 0.5, 2]]}");

        assertPayload("arm.temp", 21.5, "GOOD", 1L);
        assertPayload("arm.temp", 7.0, "BAD", 2L);
        assertPayload("arm.temp", 9.5, "NOT_SUPPORTED", 4L);
        assertPayload("arm.load", 0.5, "UNCERTAIN", 5L);
        Host.stop(sample, river);
    }

    private void assertPayload(String name, Double value, String quality, Long timestamp) throws Exception {
        // Payloads are taken in publish order, and each one must be a JSON array that holds
        // exactly one data value.
        JSONArray array = (JSONArray) new JSONParser().parse(payloads.poll(10, SECONDS));
        assertEquals(1, array.size());
        JSONObject dataValue = (JSONObject) array.get(0);
        assertEquals(name, dataValue.get("name"));
        // json-simple parses numbers with a decimal point as Double and whole numbers as Long, so
        // the integer 7 must come back as 7.0 to equal the expected Double, and timestamps are
        // compared as Long.
        assertEquals(value, dataValue.get("value"));
        assertEquals(quality, dataValue.get("quality"));
        assertEquals(timestamp, dataValue.get("timestamp"));
    }
}
