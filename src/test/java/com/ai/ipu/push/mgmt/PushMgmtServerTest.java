/*
 * Starts the management server through its main method, then checks that the default Quartz
 * scheduler is running with the MQTT detection trigger and that the port and IP arguments were
 * parsed.
 */
package com.ai.ipu.push.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.mgmt.quartz.MqttDetectJob;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.server.config.MobileConfig;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class PushMgmtServerTest {

    @Test
    public void startSchedulesDetectionAndKeepsRunning() throws Exception {
        TestSupport.startMgmt("--server.port=8090", "--server.ip=127.0.0.1", "--ssl=0");
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // The trigger is looked up under MqttDetectJob's full class name in the trigger group, the
        // name the test expects startup to give it.
        TriggerKey key = new TriggerKey(MqttDetectJob.class.getName(), PushMgmtConstant.QUARTZ_TRIGGER_GROUP);
        assertTrue(scheduler.isStarted());
        assertEquals(MobileConfig.getValue("detectorCrontab"), ((CronTrigger) scheduler.getTrigger(key)).getCronExpression());
        // Port and IP come from the --server.port and --server.ip arguments passed above.
        assertEquals(8090, ServerProperties.getServerPort());
        assertEquals("127.0.0.1", ServerProperties.getServerIp());
    }
}
