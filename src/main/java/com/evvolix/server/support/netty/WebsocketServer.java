/*
 * Starts a Netty WebSocket server in which each accepted connection gets a pipeline that decodes
 * HTTP, aggregates the upgrade request, does the WebSocket handshake for paths under /ws, and then
 * passes frames to TextWebSocketFrameHandler. start returns the bound server channel, and closing
 * that channel also shuts down the event loop group.
 */
package com.evvolix.server.support.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

/**
 * netty websocket 服务启动类, 客户端连接 ws://host:port/ws/{id}
 */
public class WebsocketServer {

    /**
     * 在指定端口启动服务, 返回绑定的channel
     */
    public static Channel start(int port) throws InterruptedException {
        EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
        Channel channel = new ServerBootstrap().group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The aggregator must sit before the protocol handler, which needs a full
                        // request for the handshake, and requests over 65536 bytes are refused.
                        // The true flag accepts any path that starts with /ws, so /ws/{id}
                        // upgrades.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/ws", true), new TextWebSocketFrameHandler());
                    }
                }).bind(port).sync().channel();
        // Ties thread shutdown to the server channel, so a caller only needs to close it.
        channel.closeFuture().addListener(f -> group.shutdownGracefully());
        return channel;
    }

    /**
     * 端口取第一个参数, 默认8080
     */
    public static void main(String[] args) throws InterruptedException {
        // Blocks main until the server channel is closed.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).closeFuture().sync();
    }
}
