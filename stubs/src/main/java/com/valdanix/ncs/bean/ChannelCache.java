package com.valdanix.ncs.bean;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's ncs library: the one channel cache that all the clients share, keeping
 * channels by key, safe across threads.
 */
@Component("ncsChannelCache")
public class ChannelCache {

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();

    public Channel get(String key) {
        return channels.get(key);
    }

    public void put(String key, Channel channel) {
        channels.put(key, channel);
    }

    public Channel remove(String key) {
        return channels.remove(key);
    }

    public boolean containsKey(String key) {
        return channels.containsKey(key);
    }
}
