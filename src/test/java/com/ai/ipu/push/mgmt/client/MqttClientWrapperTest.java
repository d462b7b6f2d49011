/*
 * Checks MqttClientWrapper against a PushServer on a free port. A subscriber with three topics at
 * QoS 2 and a callback receives the publisher's messages, and each arrives at the QoS the broker
 * delivers it with. When the publisher's connection drops without DISCONNECT, the subscriber also
 * receives the publisher's will message.
 */
package com.ai.ipu.push.mgmt.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ai.ipu.push.mgmt.TestSupport;
import com.ai.ipu.push.server.PushServer;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class MqttClientWrapperTest {

    @Test
    public void publishesWithTopicQosAndLeavesWill() throws Exception {
        int port = TestSupport.freePort();
        new PushServer("127.0.0.1", port, TestSupport.freePort(), 0).start();
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        MqttClientWrapper subscriber = new MqttClientWrapper("127.0.0.1:" + port, "subscriber")
                .setTopics("a", "b", "will").setQos(2, 2, 2).setCallback(new MqttCallback() {
                    public void messageArrived(String topic, MqttMessage message) {
                        received.add(topic + ":" + message.getQos() + ":" + new String(message.getPayload()));
                    }

                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }

                    public void connectionLost(Throwable cause) {
                    }
                });
        subscriber.connect();
        subscriber.subscribe();
        MqttClientWrapper publisher = new MqttClientWrapper("tcp://127.0.0.1:" + port, "publisher").setTopics("a").setQos(1)
                .setWill("will", "gone");
        publisher.connect();

        publisher.publish("a", "x");
        publisher.publish("b", "y");
        // "a" arrives at QoS 1, matching the publisher's setQos(1) for its only topic. "b" is not
        // among the publisher's topics and arrives at 0.
        assertEquals("a:1:x", received.poll(5, TimeUnit.SECONDS));
        assertEquals("b:0:y", received.poll(5, TimeUnit.SECONDS));

        // 发布者不发 DISCONNECT 就断开：broker 发出它的遗嘱
        Field client = MqttClientWrapper.class.getDeclaredField("client");
        // Reaches the wrapped MqttClient by reflection; passing false as the last argument of
        // disconnectForcibly skips the DISCONNECT packet, and that is what makes the broker
        // publish the will.
        client.setAccessible(true);
        ((MqttClient) client.get(publisher)).disconnectForcibly(0, 1000, false);
        // The will was set without a QoS and arrives at 0 on the will topic.
        assertEquals("will:0:gone", received.poll(5, TimeUnit.SECONDS));

        // The subscriber is disconnected first and closed afterwards, and isConnected is checked
        // in between.
        subscriber.disconnect();
        assertFalse(subscriber.isConnected());
        subscriber.close();
    }
}
