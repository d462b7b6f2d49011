/*
 * Checks a push server through one long-lived MQTT connection per target, kept across rounds in a
 * static map keyed by "host:port". Each call first discards a stored connection that is no longer
 * connected, then reads from the route cache which management server owns the target. If no owner
 * is recorded or this server owns it, a stored connection counts as success and a missing one is
 * opened first. If another server owns it, the local connection is dropped and the address leaves
 * ServerDetectManager's list. Any exception ends in onFailure.
 */
package com.ai.ipu.push.mgmt.detect.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.client.MqttClientWrapper;
import com.ai.ipu.push.mgmt.detect.Detector;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.config.MobileConfig;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttDetector implements Detector<InetSocketAddress> {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(MqttDetector.class);
    /**
     * Shared by every instance and thread; a client is stored only after its connect() returned.
     */
    private static Map<String, MqttClientWrapper> mqttClients = new ConcurrentHashMap<String, MqttClientWrapper>();

    @Override
    public void detect(final InetSocketAddress address, Detector.Callback callback) {
        String clientId;
        MqttClientWrapper mqttClient;
        String pushServerHost = address.getAddress().getHostAddress() + ":" + address.getPort();
        mqttClient = mqttClients.get(pushServerHost);

        try {
            //判断是否建立了连接，

            if (mqttClient != null && !mqttClient.isConnected()) {//发现连接不正常，需要先断开连接，然后重新建立连接
                // If disconnect throws, mqttClient is still set when the catch runs, so close()
                // there reaches the same client. The 2 second pause follows only a clean
                // disconnect, and an interrupt during it reaches the outer catch as a failure.
                try {
                    log.info("探测连接不正常,需要先断开连接,然后重新建立连接");
                    mqttClient.disconnect();
                    mqttClient.close();
                    mqttClient=null;
                    //等待2秒后再重新建立连接
                    Thread.sleep(2000);
                }catch (MqttException e){
                    //连接已丢失时断开会报错，仍要关闭并丢弃该连接
                    mqttClient.close();
                    mqttClient=null;
                }
                // With the entry gone, mqttClient is null and the branch below opens a new
                // connection in this same call when ownership allows.
                mqttClients.remove(pushServerHost);
            }

            String detectServer=ServerProperties.getServerIp()+":"+ServerProperties.getServerPort();
            String detectServerCache=null;
            ICache cache = null;
            try {
                // Cache errors are ignored and leave detectServerCache null, which the check below
                // treats as no owner.
                cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);

                //获取当前负责探测该push服务的管理服务
                if (cache.keyExists(pushServerHost)) {
                    detectServerCache = (String) cache.get(pushServerHost);
                }
            }catch (Exception e){
                //ignore
            }
            finally {
                if (cache!=null){
                    try {
                        cache.close();
                    } catch (Exception e) {
                        log.error("关闭redis连接出错",e);
                    }
                }
            }


            //判断缓存中与当前连接中的检测信息是否一致
            if(StringUtil.isEmpty(detectServerCache)||detectServer.equals(detectServerCache)){


                // When a connected client is already stored, this is skipped and the call goes
                // straight to onSuccess.
                if (mqttClient == null) {
                    // The mask clears the top four bits, so the suffix is never negative; a
                    // hashCode of -1 gives 268435455.
                    clientId = "mqttDetect" + String.valueOf(address.hashCode() & 0x0FFFFFFF);

                    mqttClient = new MqttClientWrapper(pushServerHost, clientId);
                    mqttClient.setUserName("push")
                            .setPassword(MobileConfig.getValue("detectorPassword"))
                            .setTopics(PushMgmtConstant.DETECT_TOPIC)
                            .setCallback(new MqttCallback() {
                                public void messageArrived(String topic, MqttMessage message) throws Exception {
                                    log.debug("接收消息主题:" + topic);
                                    log.debug("接收消息质量:" + message.getQos());
                                    log.debug("接收消息内容:" + new String(message.getPayload()));
                                }

                                public void deliveryComplete(IMqttDeliveryToken token) {
                                }

                                // Captured from the call that created this client, so losses in
                                // later rounds report through that first call's callback.
                                public void connectionLost(Throwable cause) {
                                    log.error("探测连接丢失");
                                    callback.onFailure(cause);
                                }
                            });
                    //设置心跳间隔和超时时间
                    mqttClient.setKeepAliveInterval(Integer.valueOf(MobileConfig.getValue("keepAliveInterval","30")))
                            .setConnectionTimeout(Integer.valueOf(MobileConfig.getValue("connectionTimeout","180")));

                    //尝试建立连接
                    mqttClient.connect();
                    log.info("建立探测连接");
                    // If connect() throws, nothing is stored and the next round starts with a
                    // fresh client.
                    mqttClients.put(pushServerHost, mqttClient);
                }

                callback.onSuccess("success");
            }
            else{

                //断开探测连接并从map中删除
                if (mqttClient != null) {
                    try {
                        // Once the address is removed, this server stops checking the target until
                        // it is added back.
                        log.info("此管理服务失去push服务的探测权利，所以将push服务从探测列表中删除，同时断开探测连接");
                        mqttClient.disconnect();
                        mqttClient.close();
                        mqttClient=null;
                    }catch (MqttException e){
                        //连接已丢失时断开会报错，仍要关闭该连接
                        mqttClient.close();
                    }
                    mqttClients.remove(pushServerHost);
                }

                //删除探测列表里的ip
                ServerDetectManager.removeDetectAddress(address);

            }

        } catch (Exception e) {
            log.debug("探测失败:" + e.getMessage());
            // Reached by connect errors, an interrupted pause or any other exception above.
            callback.onFailure(e);
        }
    }
}
