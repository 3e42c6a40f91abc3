/*
 * Keeps one TCP link open, either to a gateway on the local network or to a remote server, and
 * dials again 10 seconds after each attempt ends. A single ConnectThread runs the loop, and each
 * attempt blocks inside a Netty bootstrap until the channel closes. Meanwhile the pipeline
 * handlers on Netty's threads advance connectState, publish the channel for sendData, send the
 * login or bind frame, start heartbeats once the peer accepts, and hand all other frames to
 * PreparetiveData. Text events reach the registered TCPConnectionListener through a Handler, while
 * state changes reach ConnectionStateListener on whichever thread changed the state. The static
 * instance is set in onCreate, so getinstance returns null until the service has been created.
 */
package com.galvonor.zigbeevipseries.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galvonor.zigbeevipseries.constant.Constants;
import com.galvonor.zigbeevipseries.interfaces.TCPConnectionListener;
import com.galvonor.zigbeevipseries.tool.JsonParser;
import com.galvonor.zigbeevipseries.tool.PreparetiveData;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.ScheduledFuture;

import java.lang.ref.SoftReference;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TCPConnectionService extends Service {

	public static final int NETSTATE_NULL = 0;
	public static final int NETSTATE_WIFI = 1;
	public static final int NETSTATE_Mobile = 2;

	private static TCPConnectionService tcpConnectionService;

	/**
	 * Written from the connect thread and from Netty handlers. 0 means idle and 1 means the loop
	 * has started; the other values follow the mapping listed above getConnectionState.
	 */
	private int connectState;
	/**
	 * Set by close and cleared by startConnectThread. The loop tests it only after an attempt
	 * returns, so it ends only once the current connection has closed.
	 */
	private boolean isStop;
	/**
	 * Reset at the top of each pass and set by channelActive during a gateway dial; it decides
	 * whether that pass falls back to the server.
	 */
	private boolean isConnectedGateway;
	/**
	 * Non-null while the loop runs; the thread clears it itself on exit, which lets
	 * startConnectThread start a new one.
	 */
	private Thread connectThread;
	/**
	 * Non-null only while a connection is open; it is set in channelActive and cleared when the
	 * bootstrap call returns.
	 */
	private Channel channel;
	private JsonParser jsonParser;
	private PreparetiveData mPreparetiveData;

	/**
	 * Held softly, so the listener may be collected; every use checks get() for null first.
	 */
	private static SoftReference<TCPConnectionListener> listener;
	public static ConnectionStateListener stateListener;
	private Object channelLock = new Object();

	public static void setListener(TCPConnectionListener l) {
		listener = new SoftReference<TCPConnectionListener>(l);
	}

	public static SoftReference<TCPConnectionListener> getListener() {
		return listener;
	}

	public static ConnectionStateListener getStateListener(){
		return stateListener;
	}

	public synchronized void sendTcpData(byte[]buffer)
	{
		// Exceptions are printed and swallowed, and the result of sendData is discarded, so
		// callers cannot tell whether the bytes were queued.
		try {
			Log.e("ZGB", "send : " + PreparetiveData.getStrBytes(buffer));
			this.sendData(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setStateListener(ConnectionStateListener sl) {
		stateListener = sl;
	}

	public static TCPConnectionService getinstance() {
		return tcpConnectionService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.connectState = 0;
		tcpConnectionService = this;

		jsonParser = new JsonParser();

		mPreparetiveData = new PreparetiveData(this);
		mPreparetiveData.readGsonFileToData();

		// Dials on creation only when a gateway has been bound; otherwise connect must be called
		// later.
		if (jsonParser.getBindGatewayId() != null)
			connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return new MyBinder();
	}

	public void connect() {
		if (jsonParser.getBindGatewayId() != null) {
			// A running thread with no channel is between attempts or still dialing. Interrupting
			// it ends the 10-second sleep so the next dial starts at once. A thread with a live
			// channel is left alone.
			if (connectThread != null && channel == null) {
				connectThread.interrupt();
			} else if (connectThread == null)
				startConnectThread();
		} else
			receiveConnectEvent("don't have set bind-host device");
	}

	public void close() {
		// Closing the channel lets the blocking closeFuture().sync() in the connect thread return.
		// isStop then ends its loop, and the interrupt cuts short its sleep.
		synchronized (channelLock) {
			if (channel != null)
				channel.close();
		}
		isStop = true;
		if (connectThread != null)
			connectThread.interrupt();
	}

	public boolean sendData(byte[] data) {
		// channelLock guards channel, which the netty handlers set and clear from their own threads.
		synchronized (channelLock) {
			boolean result = false;
			if (channel != null) {
				// Writes pass through ByteToZgbMessageEncoder; true means the bytes were handed to
				// Netty, not that they were delivered.
				channel.writeAndFlush(data);
				result = true;
			}
			return result;
		}
	}

	private void receiveConnectEvent(String message) {
		// Events are dropped, not queued, when no listener is alive.
		if (listener != null && listener.get() != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * connectEvent runs there rather than on the connect or Netty threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Checked again because the soft reference may have been cleared after the
					// message was posted.
					if (listener != null && listener.get() != null)
						listener.get().connectEvent((String) msg.obj);

					break;
				default:
					break;
			}
		}

	};

	public int getConnectState() {
		return this.connectState;
	}

	// connectState: 2/4 gateway handshake, 5 gateway registered, 3/6 server handshake, 7 server registered
	public Constants.ConnectionState getConnectionState() {
		Constants.ConnectionState connectionState;
		switch (connectState) {
			// States 0, 1, 3 and 4 fall through to NO_CONNECTION. For example, a gateway socket
			// that is open but not yet logged in (4) reports as no connection.
			default:
				connectionState = Constants.ConnectionState.NO_CONNECTION;
				break;
			case 2:
				connectionState = Constants.ConnectionState.CONNECTING_GATEWAY;
				break;
			case 5:
				connectionState = Constants.ConnectionState.CONNECTED_GATEWAY;
				break;
			case 6:
				connectionState = Constants.ConnectionState.CONNECTING_SERVER;
				break;
			case 7:
				connectionState = Constants.ConnectionState.CONNECTED_SERVER;
				break;
		}
		return connectionState;
	}

	private class ConnectThread extends Thread {
		@Override
		public void run() {
			super.run();
			setState(1);
			while (!isStop) {
				isConnectedGateway = false;
				getAPNState(TCPConnectionService.this);
				if (SharedPrefManager.getIsLocal(TCPConnectionService.this)){
					setState(2);
					// Blocks until the gateway link closes or fails to open. If it opened at all,
					// isConnectedGateway stays true, so a link that later dropped is retried on
					// the next pass instead of falling back to the server.
					startConnectGateWay();
					// Fall back to the remote server when the gateway could not be reached
					if (!isConnectedGateway){
						setState(3);
						startConnectWebSite();
					}
				}
				else{
					setState(3);
					startConnectWebSite();
				}
				try {
					// When close() set isStop during the attempt, the sleep is skipped and the
					// loop exits on its next test. An interrupt during the sleep is swallowed, and
					// the next pass starts at once.
					if (!isStop)
						Thread.sleep(10000);
				} catch (Exception e) {
				}
			}
			// Cleared before the state returns to 0 so that a later connect call can start a fresh
			// thread.
			connectThread = null;
			setState(0);
		}
	}

	private void onTcpDataReceived(byte[] data) {
		mPreparetiveData.receiveDataForSerialPort(data);
	}

	protected synchronized void startConnectThread() {
		// The synchronized method plus this null check keep at most one loop running per service.
		if (connectThread == null) {
			isStop = false;
			connectThread = new ConnectThread();
			connectThread.start();
		}
	}

	private void setState(int state) {
		// The listener runs on the caller's thread, which may be the connect thread or a Netty I/O
		// thread.
		this.connectState = state;
		if (stateListener != null)
			stateListener.onConnectionStateChanged(getConnectionState());
	}

	/**
	 * Maps the active network to NETSTATE_WIFI or NETSTATE_Mobile. No active network, or any other
	 * network type, gives NETSTATE_NULL.
	 */
	public static int getAPNState(Context context) {
		int netState = NETSTATE_NULL;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				netState = NETSTATE_WIFI;
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {
				netState = NETSTATE_Mobile;
			}
		}
		return netState;
	}

	private String getGatewayIp(int address) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(address & 0xff).append('.').append((address >> 8) & 0xff).append('.')
				.append((address >> 16) & 0xff).append('.').append(1);
		return String.valueOf(buffer);
	}

	private void startConnectGateWay() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off no dial is made, isConnectedGateway stays false, and the pass falls back
		// to the server.
		if (wifiManager.isWifiEnabled()) {
			String gateWayIp = SharedPrefManager.getGatewayIp(this);
			try {
				// The address comes from preferences and is an empty string if none was stored;
				// connection errors are printed and end this attempt.
				connect(gateWayIp, Constants.GateWayPort);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startConnectWebSite() {
		try {
			connectToWebSite();
		} catch (Exception e) {
		}
	}

	private void connect(String host, int port) throws Exception {
		// A fresh event loop group is made for each attempt and shut down in finally, so every
		// attempt releases its threads.
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
					.handler(new ChannelInitializer<Channel>() {
						@Override
						protected void initChannel(Channel ch) throws Exception {
							// Inbound bytes pass the timeout, the decoder, the heartbeat handler
							// and the request handler in that order; the encoder sees only
							// outbound writes. ReadTimeoutHandler raises an exception when nothing
							// is read for Constants.TIMEOUT seconds, and exceptionCaught turns
							// that into a close.
							ch.pipeline().addLast(new ReadTimeoutHandler(Constants.TIMEOUT));
							ch.pipeline().addLast(new ByteToZgbMessageEncoder());
							ch.pipeline().addLast(new ZgbMessageToByteDecoder());
							ch.pipeline().addLast(new ClientHeartBeatReqHandler());
							ch.pipeline().addLast(new ClientRequestEventHandler());
						}
					});
			// The second sync keeps the connect thread blocked for the whole life of the
			// connection.
			ChannelFuture future = b.connect(new InetSocketAddress(host, port)).sync();
			future.channel().closeFuture().sync();
		} finally {
			group.shutdownGracefully();
			synchronized (channelLock) {
				// Cleared so that sendData returns false once the link is gone.
				channel = null;
			}
		}
	}

	private void connectToWebSite() throws Exception {
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
					.handler(new ChannelInitializer<Channel>() {
						@Override
						protected void initChannel(Channel ch) throws Exception {
							ch.pipeline().addLast(new ReadTimeoutHandler(Constants.TIMEOUT));
							ch.pipeline().addLast(new ByteToZgbMessageEncoder());
							ch.pipeline().addLast(new ZgbMessageToByteDecoder());
							ch.pipeline().addLast(new ClientHeartBeatReqHandler());
							ch.pipeline().addLast(new ClientRequestEventHandler());
						}
					});
			// getRemoteUrl reads the static preferences field, which getIsLocal loaded earlier in
			// the same pass.
			ChannelFuture future = b.connect(new InetSocketAddress(SharedPrefManager.getRemoteUrl(), Constants.RemotePort)).sync();
			future.channel().closeFuture().sync();
		} finally {
			group.shutdownGracefully();
			synchronized (channelLock) {
				channel = null;
			}
		}
	}

	private class MyBinder extends Binder {

	}

	private class ByteToZgbMessageEncoder extends MessageToByteEncoder<byte[]> {

		@Override
		protected void encode(ChannelHandlerContext ctx, byte[] msg, ByteBuf out) throws Exception {
			out.writeBytes(msg);
		}

	}

	private class ZgbMessageToByteDecoder extends ByteToMessageDecoder {
		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
			try {
				// A frame is 0x00, a length byte, then that many payload bytes. With fewer than 3
				// bytes buffered, nothing is consumed yet.
				if (in.readableBytes() < 3)
					return;
				in.markReaderIndex();
				// A first byte other than 0 falls through to the CorruptedFrameException at the
				// end, which exceptionCaught turns into a close.
				if (in.readByte() == 0) {
					int len = in.readByte() & 255;
					/*-
					 * Disallow bad length
					 * Allow empty data for zgb
					 */
					if (len < 0) {
						throw new CorruptedFrameException("negative length: " + len);
					}
					// An incomplete payload rewinds to the marked start and waits for more bytes.
					// For example, 00 05 AA leaves 1 byte for a length of 5, so nothing is
					// emitted.
					if (in.readableBytes() < len) {
						in.resetReaderIndex();
					} else {
						byte[] bs = new byte[len];
						// Rebuilds the whole frame so later handlers see the header and payload
						// together: 00 03 AA BB CC comes out as the 5-byte array 00 03 AA BB CC.
						byte[] bs2 = new byte[len + 2];
						in.readBytes(bs);
						System.arraycopy(bs, 0, bs2, 2, len);
						bs2[0] = 0;
						bs2[1] = (byte) len;

						Log.i("ZGB", "receive :" + PreparetiveData.getStrBytes(bs2));
						out.add(bs2);
					}
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Also reached after an exception inside the try is caught and printed, so any decode
			// failure surfaces as this one exception type.
			throw new CorruptedFrameException("decoder have execption");
		}
	}

	public class ClientHeartBeatReqHandler extends ChannelInboundHandlerAdapter {

		private volatile ScheduledFuture<?> heartBeat;

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			byte[] message = (byte[]) msg;
			// Frames shorter than 6 bytes cannot hold the fields checked here, so they go straight
			// to the next handler.
			if (message.length < 6) {
				super.channelRead(ctx, msg);
				return;
			}
			if (message[Constants.CMIndex] == Constants.CMRespLogin) {
				// Login succeeds only when byte 6 is 1. Anything else, including a reply of
				// exactly 6 bytes, reports failure and closes the channel, which ends the current
				// attempt.
				if (message.length > 6 && message[6] == (byte) 1) {
					buildBeatTask(ctx);
					// channelActive has already moved a gateway link from 2 to 4.
					if (connectState == 4) {
						setState(5);
						receiveConnectEvent("register gateway succeed");
					} else if (connectState == 6) {
						setState(7);
						receiveConnectEvent("register website succeed");
					}
				} else {
					receiveConnectEvent("register failed");
					ctx.close();
				}
			} else if (message[Constants.CMIndex] == Constants.CMRespBindPhone) {
				// Saves bind state false through a new JsonParser, then proceeds as a successful
				// login would: the heartbeat starts and the state advances.
				new JsonParser().saveBindState(false);
				buildBeatTask(ctx);
				if (connectState == 4) {
					setState(5);
					receiveConnectEvent("Bind gateway succeed");
				} else if (connectState == 6) {
					setState(7);
					receiveConnectEvent("Bind website succeed");
				}
			}
			else if (message[Constants.CMIndex] == Constants.CMRespHeartBeat) {
				// only reported to the listener below
			} else {
				super.channelRead(ctx, msg);
				return;
			}

			// Only login, bind and heartbeat replies reach this point, and none of them is
			// forwarded to ClientRequestEventHandler.
			receiveConnectEvent("Recv:" + PreparetiveData.getStrBytes(message));
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			// Stops the heartbeat so it no longer writes to the channel being closed.
			if (heartBeat != null) {
				heartBeat.cancel(true);
				heartBeat = null;
			}

			synchronized (channelLock) {
				ctx.close();
			}
			cause.printStackTrace();
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			super.channelInactive(ctx);
			receiveConnectEvent("close connect.");
		}

		private void buildBeatTask(ChannelHandlerContext ctx) {
			// The first heartbeat goes out immediately, then one every 110 seconds on the
			// channel's own event loop.
			heartBeat = ctx.executor().scheduleAtFixedRate(new HeartBeatTask(ctx), 0, 110, TimeUnit.SECONDS);
		}

		private class HeartBeatTask implements Runnable {

			private final ChannelHandlerContext ctx;

			public HeartBeatTask(ChannelHandlerContext ctx) {
				this.ctx = ctx;
			}

			@Override
			public void run() {
				byte[] heartBeat = PreparetiveData.prepareHeartBeat();
				ctx.writeAndFlush(heartBeat);
				receiveConnectEvent("Send:" + PreparetiveData.getStrBytes(heartBeat));
			}
		}

	}

	private class ClientRequestEventHandler extends ChannelInboundHandlerAdapter {
		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			JsonParser.BindGatewayInfo bindGatewayInfo = jsonParser.getBindGatewayInfo();
			String phoneId = getPhoneId();
			byte[] registerMessage;
			// Moves 2 to 4 or 3 to 6. isConnectedGateway tells the connect loop the gateway was
			// reached, even if the login later fails.
			if (connectState == 2) {
				setState(4);
				isConnectedGateway = true;
			} else if (connectState == 3) {
				setState(6);
			}
			synchronized (channelLock) {
				// Published under channelLock so sendData sees the new channel.
				channel = ctx.channel();
			}

			// With no bound gateway id nothing is sent, and the link stays open but unregistered
			// until it closes.
			if (bindGatewayInfo == null || bindGatewayInfo.getGatewayId() == null
					|| bindGatewayInfo.getGatewayId().equals("")) {
				receiveConnectEvent("Need to scan QR code on the gateway.");
			} else {
				// A first-time bind sends both the gateway id and the phone id; otherwise a login
				// is sent with the phone id only. Both ids are encoded as ASCII.
				if (bindGatewayInfo.isFirst())
					registerMessage = PreparetiveData.prepareBindData(bindGatewayInfo.getGatewayId().getBytes("ASCII"), phoneId.getBytes("ASCII"));
				else
					registerMessage = PreparetiveData.prepareLoginData(phoneId.getBytes("ASCII"));
				sendData(registerMessage);
				receiveConnectEvent("Send:" + PreparetiveData.getStrBytes(registerMessage));
			}
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			// Receives every decoded frame that the heartbeat handler passed on.
			onTcpDataReceived((byte[]) msg);
		}
	}

	public interface ConnectionStateListener {
		void onConnectionStateChanged(Constants.ConnectionState state);
	}

	public String getPhoneId() {
		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String id = TelephonyMgr.getDeviceId();
		// Falls back to ANDROID_ID when the telephony id is missing or contains the run of zeros
		// tested here.
		if (id == null || id.contains("0000000000000")){
			id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

}
