/*
 * Holds string constants for the push management code: a context path, names of cache, registry,
 * idempotency and client-count keys, Quartz job and trigger group names, and default values for
 * idempotent seconds and maximum online clients. The defaults are kept as strings, not numbers.
 * The nested PushAction class names the push actions. Nothing here is computed; each value is a
 * fixed literal.
 */
package com.ai.ipu.push.mgmt.util;

public class PushMgmtConstant {

	/**
	 * Starts with a slash and has no trailing slash.
	 */
	public static final String PUSH_CONTEXT_PATH = "/push";

	public static final String SERVER_REGISTER_KEY = "serverRegisterKey";
	
	/** MQ侦测主题 */
	public static final String DETECT_TOPIC = "detect_topic";
	/** quartz组 */
	public static final String QUARTZ_JOB_GROUP = "push_job";
	/** quartz触发器组 */
	public static final String QUARTZ_TRIGGER_GROUP = "push_trigger";

	/** 全局路由缓存key */
	public static final String CACHE_CLIENT_ROUTE = "client_route";
	/** 服务器路由缓存key */
	public static final String CACHE_PUSH_SERVER_ROUTE = "pushServer_route";
	/** 内存服务器缓存key */
	public static final String MEM_PUSH_SERVER_KEY = "memPushServerKey";
	/** 是否启用分布式key */
	public static final String IS_CHANGE_KEY = "isChangeKey";
	/** 幂等键值对 */
	public static final String CLIENT_ID_IDEMPOTENT_KEY = ":pushServer";
	/**
	 * 默认幂等秒数
	 */
	public static final String DEFAULT_IDEMPOTENT_SECONDS = "3";
	/** 侦测pushServer */
	public static final String DETECT_PUSH_SERVER_KEY = "detectPushServer";
	/** 客户端数量 */
	public static final String CLIENT_NUM = "clientNum";
	/** 更新客户端数量 */
	public static final String UPDATE_CLIENT_NUM = "updateClientNum";
	/** 幂等时间 */
	public static final String IDEMPOTENT_SECONDS = "idempotentSeconds";
	/** 最大客户端在线数量 */
	public static final String MAX_CLIENT_NUM = "maxClientNum";
	/** 默认最大客户端在线数量 */
	public static final String DEFAULT_MAX_CLIENT_NUM = "100";
	/** 已达到最大在线数量标志key */
	public static final String IS_OVER_LIMIT = "isOverLimit";

	/** 客户端平均数量 */
	public static final String BALANCE_CLIENT_NUM = "balanceClientNum";

	/**
	 * Each action constant's value is spelled exactly like its field name, so the field name and
	 * the value can be used interchangeably when matching an action string.
	 */
	public static class PushAction {
		/** 发送所有在线客户端 */
		public static final String NotifyAll = "NotifyAll";
		/** 按主题发送消息 */
		public static final String NotifyByTopic = "NotifyByTopic";
		/** 发送指定在线客户端 */
		public static final String NotifyById = "NotifyById";
		/** 断开所有在线客户端 */
		public static final String DisconnectAll = "DisconnectAll";
		/** 断开指定在线客户端 */
		public static final String DisconnectById = "DisconnectById";

		/** 推送服务器状态 */
		public static final String PushServerStats = "PushServerStats";
		/** 根据集群分组推送服务器状态 */
		public static final String PushServerStatsByGroup = "PushServerStatsByGroup";
		/** 查询已达最大在线客户端的地址 */
		public static final String QueryLimitHost = "QueryLimitHost";
		/** 获取消息数量 */
		public static final String TakeMessageCount = "TakeMessageCount";

		/** 打开客户端日志 */
		public static final String EnableLog = "EnableLog";
		/** 关闭客户端日志 */
		public static final String DisableLog = "DisableLog";
	}

}
