/*
 * Checks MqttDetector against TLS-enabled PushServers, choosing the client's TLS mode through the
 * --ssl argument. A mode 1 client connects to a mode 1 server, while a mode 2 server rejects a
 * mode 1 client and accepts a mode 2 one.
 */
package com.ai.ipu.push.mgmt.detect;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.push.mgmt.TestSupport;
import com.ai.ipu.push.mgmt.detect.impl.MqttDetector;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.push.server.PushServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class TlsDetectionTest {

    private static String detect(int ssl, InetSocketAddress address) {
        // Properties are reset on every call, so the ssl value applies to the MqttDetector created
        // right after.
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1", "--ssl=" + ssl });
        // A one-element array lets the anonymous callback hand back its outcome. The result is
        // read as soon as detect returns, so the helper yields null unless detect calls back
        // before returning.
        final String[] result = new String[1];
        new MqttDetector().detect(address, new Detector.Callback() {
            public void onSuccess(String r) {
                result[0] = r;
            }

            public void onFailure(Throwable e) {
                result[0] = "failure";
            }
        });
        return result[0];
    }

    private static InetSocketAddress startTlsPushServer(int ssl) throws Exception {
        int mqttPort = TestSupport.freePort();
        new PushServer("127.0.0.1", mqttPort, TestSupport.freePort(), ssl).start();
        return new InetSocketAddress("127.0.0.1", mqttPort);
    }

    @Test
    public void oneWayTlsTrustsServerStore() throws Exception {
        assertEquals("success", detect(1, startTlsPushServer(1)));
    }

    @Test
    public void twoWayTlsPresentsClientKey() throws Exception {
        InetSocketAddress address = startTlsPushServer(2);
        assertEquals("failure", detect(1, address));
        assertEquals("success", detect(2, address));
    }
}
