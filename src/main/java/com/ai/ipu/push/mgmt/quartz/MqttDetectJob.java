/*
 * Quartz job whose every firing runs one MQTT detection pass through the static
 * ServerDetectManager entry point.
 */
package com.ai.ipu.push.mgmt.quartz;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * 定时探测任务：通过MQTT探测推送服务
 */
public class MqttDetectJob implements Job {

	public void execute(JobExecutionContext context) {
		ServerDetectManager.executeDetectByMqtt();
	}
}
