/*
 * Wraps a Paho MqttClient with chained setters that fill one MqttConnectOptions plus the topic,
 * QoS, will and callback fields, which connect() applies when it builds the client. The
 * constructor picks the scheme and socket factory from ServerProperties.getSsl() and sets defaults
 * that later setters override. connect() must run before subscribe, publish, reconnect,
 * disconnect, close or isConnected, because the client field stays null until then.
 */
package com.ai.ipu.push.mgmt.client;

import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.push.mgmt.util.SslUtil;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientWrapper {
    private MqttClient client;
    private String host;
    private String clientId;
    private String[] topics;
    /**
     * Matched to topics by position: qos[i] is the level for topics[i], both in subscribe() and in
     * publish().
     */
    private int[] qos;
    private MqttCallback callback;
    private MqttConnectOptions options;
    private String willTopic;
    private String willPayload;
    public String protocol="tcp://";

    public MqttClientWrapper(String host, String clientId) {
        options=new MqttConnectOptions();
        if (ServerProperties.getSsl() == 1) {
            protocol="ssl://";
            options.setSocketFactory(SslUtil.ssl1);
        } else if (ServerProperties.getSsl() == 2) {
            protocol="ssl://";
            options.setSocketFactory(SslUtil.ssl2);
        }

        this.host =  (host.contains("://") ? host : (protocol + host));
        this.clientId = clientId;
        options.setCleanSession(true);
        // Defaults of 5 seconds and 60 seconds; options is only read in connect(), so setter calls
        // made before connect() replace them.
        setConnectionTimeout(5);
        setKeepAliveInterval(60);
    }

    public MqttConnectOptions getConnectOptions() {
        return options;
    }

    public MqttClientWrapper setUserName(String userName) {
        options.setUserName(userName);
        return this;
    }

    public MqttClientWrapper setPassword(String password) {
        options.setPassword(password.toCharArray());
        return this;
    }

    public MqttClientWrapper setConnectionTimeout(int connectionTimeout) {
        options.setConnectionTimeout(connectionTimeout);
        return this;
    }

    public MqttClientWrapper setKeepAliveInterval(int keepAliveInterval) {
        options.setKeepAliveInterval(keepAliveInterval);
        return this;
    }

    public MqttClientWrapper setWill(String closeTopic, String closePayload) {
        this.willTopic = closeTopic;
        this.willPayload = closePayload;
        return this;
    }

    public MqttClientWrapper setTopics(String... topics) {
        this.topics = topics;
        return this;
    }

    public MqttClientWrapper setQos(int... qos) {
        this.qos = qos;
        return this;
    }

    public MqttClientWrapper setCallback(MqttCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Builds a fresh client on each call; the will is set only when both its topic and payload are
     * given, with QoS 0 and the retained flag. The callback is attached before connecting, so a
     * loss right after connect still reaches it.
     */
    public void connect() throws MqttException {
        client = new MqttClient(host, clientId, new MemoryPersistence());
        if (willTopic != null && willPayload != null) {
            options.setWill(client.getTopic(willTopic), willPayload.getBytes(), 0, true);
        }
        if (callback != null) {
            client.setCallback(callback);
        }
        client.connect(options);
    }

    public void subscribe() throws MqttException {
        client.subscribe(topics, qos);
    }

    public void reconnect() throws MqttException {
        client.reconnect();
    }

    public void disconnect() throws MqttException {
        client.disconnect();
    }

    public void close() throws MqttException {
        client.close();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void publish(String topic, String content) throws MqttPersistenceException, MqttException {
        MqttMessage message = new MqttMessage(content.getBytes());
        // use the QoS configured for the topic, or 0 if the topic is unknown
        int idx = Arrays.asList(topics).indexOf(topic);
        if (idx > -1) {
            message.setQos(qos[idx]);
        } else {
            message.setQos(0);
        }
        client.publish(topic, message);
    }
}
