/*
 * Builds a Quartz job and a cron trigger that share one name, each in its own fixed group,
 * schedules them on the process-wide default scheduler, and then starts that scheduler.
 */
package com.ai.ipu.push.mgmt.quartz;

import com.ai.ipu.push.mgmt.util.PushMgmtConstant;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * quartz 定时任务调度
 */
public class QuartzManager {

	public static void addJob(String jobName, Class<? extends Job> jobClass, String cron) throws SchedulerException {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobName, PushMgmtConstant.QUARTZ_JOB_GROUP).build();
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, PushMgmtConstant.QUARTZ_TRIGGER_GROUP)
				.withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
		// With Quartz's default in-memory store, scheduling a second job under a name already used
		// in the group throws, so each jobName can be added once per process.
		scheduler.scheduleJob(job, trigger);
		scheduler.start();
	}
}
