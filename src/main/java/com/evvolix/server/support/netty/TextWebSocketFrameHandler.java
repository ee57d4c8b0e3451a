/*
 * Keeps a shared registry of WebSocket connections keyed by the handshake's request URI. When
 * Netty's server protocol handler fires HandshakeComplete, the channel is registered through
 * WebsocketUtil.open. When the channel goes inactive or raises an exception, its entry is removed
 * from WebsocketUtil.CHANNEL_MAP directly. Incoming text frames are consumed and dropped, and this
 * handler sends nothing back itself. The handshake flag and the URI key live in handler fields
 * that only the handshake event sets.
 */
package com.evvolix.server.support.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * netty socket 连接处理类
 */
public class TextWebSocketFrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
    private static final Log log = LogFactory.getLog(TextWebSocketFrameHandler.class);
    // 是否完成握手
    private boolean handshakeCompleted = false;

    //用于替换客户端自己的id
    private String unique = "";

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) {
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, Object evt) throws Exception {
        // 监听websocket连接
        // channel 放入map
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            handshakeCompleted = true;
            WebSocketServerProtocolHandler.HandshakeComplete handshakeComplete = (WebSocketServerProtocolHandler.HandshakeComplete) evt;
            log.info("opened - websocket[" + handshakeComplete.requestUri() + "] " + ctx.channel());

            unique = handshakeComplete.requestUri();
            WebsocketUtil.open(unique, ctx.channel());
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        if (handshakeCompleted) {
            log.info("connected - websocket[" + unique + "]  " + ctx.channel());
        }
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (handshakeCompleted) {
            log.info("disconnected - websocket[" + unique + "] disconnected " + ctx.channel());
            // 当连接关闭时,将 unique从ChannelMap中移除掉.
            WebsocketUtil.CHANNEL_MAP.remove(unique, ctx.channel());
        }
        super.channelInactive(ctx);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        ctx.close();
        // Uses the same conditional removal as channelInactive, so a channel that never
        // registered, or was already replaced, removes nothing.
        WebsocketUtil.CHANNEL_MAP.remove(unique, ctx.channel());
    }
}
