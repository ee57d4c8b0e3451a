/*
 * Holds a static map from a string key to an open WebSocket channel, with helpers to close one
 * connection, send a text frame to one key, or broadcast to every registered channel. Entries are
 * added by open, which the frame handler calls after the handshake. They are removed by close or
 * by the handler's direct removals on disconnect. The helpers lock the WebsocketUtil class, while
 * the handler's removals skip that lock and rely on the concurrent map.
 */
package com.evvolix.server.support.netty;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * netty websocket 工具类
 */
public class WebsocketUtil {
    private static final Log log = LogFactory.getLog(WebsocketUtil.class);
    public static Map<String, Channel> CHANNEL_MAP = new ConcurrentHashMap<>();

    /**
     * 把连接放到map中
     * @param key 必定要和客户端的id对应起来，否则连接断开时，会发现找不到key.
     */
    public synchronized static void open(String key, Channel channel) {
        // Replaces any channel already stored under the key, and the replaced channel is left
        // open.
        CHANNEL_MAP.put(key, channel);
    }

    /**
     * 关闭并移除Channel
     */
    public synchronized static void close(String key) {
        if (CHANNEL_MAP.containsKey(key)) {
            Channel channel = CHANNEL_MAP.get(key);
            channel.close();
            CHANNEL_MAP.remove(key);
        }
    }

    /**
     * 给对应的Key 写数据
     */
    public synchronized static void write(String key, String message) {
        if (CHANNEL_MAP.containsKey(key)) {
            Channel channel = CHANNEL_MAP.get(key);
            channel.writeAndFlush(new TextWebSocketFrame(message));
            log.info("channel " + key + " write " + message);
        } else {
            log.info("channel " + key + "  not exist. ");
        }
    }

    /**
     * 给所有channel 写数据
     */
    public synchronized static void write(String message) {
        if (CHANNEL_MAP.isEmpty()) {
            return;
        }

        // The concurrent map's iterator does not fail when disconnecting channels are removed
        // during the loop.
        for (Map.Entry<String, Channel> entry : CHANNEL_MAP.entrySet()) {
            Channel channel = entry.getValue();
            channel.writeAndFlush(new TextWebSocketFrame(message));
            log.info("channel " + entry.getKey() + " write " + message);
        }
    }
}
