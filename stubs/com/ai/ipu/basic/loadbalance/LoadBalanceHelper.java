/*
 * 替身(stand-in)：IPU 基础库的负载均衡器 LoadBalanceHelper。
 * RoundRobin 依次轮流给出地址；LeastConnections 给出当前连接数最少的地址并为其计数。
 * getBalanceMap() 为每个地址的计数（初始连接数加上已分配的次数）。
 */
package com.ai.ipu.basic.loadbalance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoadBalanceHelper<T> {

    public enum LoadBalanceType {
        RoundRobin, LeastConnections
    }

    private final LoadBalanceType type;
    private final List<T> addresses;
    private final Map<T, Integer> balanceMap = new ConcurrentHashMap<T, Integer>();
    private int next = 0;

    public LoadBalanceHelper(LoadBalanceType type, List<T> addresses) {
        this.type = type;
        this.addresses = new ArrayList<T>(addresses);
        for (T address : addresses) {
            balanceMap.put(address, 0);
        }
    }

    public LoadBalanceHelper(LoadBalanceType type, Map<T, Integer> connections) {
        this.type = type;
        this.addresses = new ArrayList<T>(connections.keySet());
        balanceMap.putAll(connections);
    }

    public synchronized T getAddresses(String key) {
        if (addresses.isEmpty()) {
            return null;
        }
        T address;
        if (type == LoadBalanceType.LeastConnections) {
            address = addresses.get(0);
            for (T candidate : addresses) {
                if (balanceMap.get(candidate) < balanceMap.get(address)) {
                    address = candidate;
                }
            }
        } else {
            address = addresses.get(next++ % addresses.size());
        }
        balanceMap.put(address, balanceMap.get(address) + 1);
        return address;
    }

    public Map<T, Integer> getBalanceMap() {
        return balanceMap;
    }
}
