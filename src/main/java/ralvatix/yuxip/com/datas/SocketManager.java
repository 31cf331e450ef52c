/*
 * Wraps one OkHttp WebSocket to ApiBook.BaseWs for shared reading. connect() opens it; send()
 * turns a SendEvent into JSON and writes it on a single background thread; each incoming text
 * frame is parsed as a ReceiveEvent and posted to the Handler under the event code its event maps
 * to. Opening is reported as Ws_Connect, and a failure, a close or a failed write as
 * Ws_Disconnect. close() shuts the sender down, and onOpen, onMessage and send() treat that
 * shutdown as the sign that the page has gone.
 */
package ralvatix.yuxip.com.datas;

import android.os.Handler;

import ralvatix.yuxip.com.entity.socket.ReceiveEvent;
import ralvatix.yuxip.com.entity.socket.SendEvent;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

/**
 * 共读 Socket: 发送 SendEvent, 收到的 ReceiveEvent 以其事件码发给 Handler
 */
public class SocketManager implements WebSocketListener {

    private final Handler mHandler;
    private final String mDevice;
    private final Gson mGson = new Gson();
    // 发送不能在主线程
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private WebSocketCall mCall;
    /**
     * Written by OkHttp's callback thread and the sender thread, and read by the sender, so it is
     * volatile.
     */
    private volatile WebSocket mSocket;

    public SocketManager(Handler handler, String device) {
        mHandler = handler;
        mDevice = device;
    }

    public void connect() {
        OkHttpClient client = new OkHttpClient();
        // A read timeout of 0 disables the timeout, so an idle socket waiting for the other reader
        // is not dropped.
        client.setReadTimeout(0, TimeUnit.MILLISECONDS);
        mCall = WebSocketCall.create(client, new Request.Builder().url(ApiBook.BaseWs).build());
        mCall.enqueue(this);
    }

    public void send(ConstantValue.WsEvent event, SendEvent data) {
        // A tap or a connect still queued when the screen went comes after close().
        if (mSender.isShutdown())
            return;
        // The caller's SendEvent gets the event name and device header set on it.
        data.setEvent(event.getEvent());
        data.setHeader(mDevice);
        // The JSON is built on the calling thread, so a caller may reuse and change the same
        // SendEvent after this returns.
        final String json = mGson.toJson(data);
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A send made before onOpen is dropped, not queued.
                    if (mSocket != null)
                        mSocket.sendMessage(RequestBody.create(WebSocket.TEXT, json));
                } catch (IOException e) {
                    mHandler.sendEmptyMessage(ConstantValue.Ws_Disconnect);
                }
            }
        });
    }

    public void close() {
        // The close task runs after any sends already queued; if the socket never opened, the
        // pending call is cancelled instead.
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSocket != null)
                        mSocket.close(1000, "");
                    else if (mCall != null)
                        mCall.cancel();
                } catch (IOException | IllegalStateException e) {
                }
                mSocket = null;
            }
        });
        // Shutdown comes after execute, so the close task still runs; send() calls made after this
        // return at once.
        mSender.shutdown();
        // 已排队的消息也不再交给页面
        for (ConstantValue.WsEvent event : ConstantValue.WsEvent.values())
            mHandler.removeMessages(event.getEventCode());
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // An open that completes after close() is closed straight away and is not kept.
        if (mSender.isShutdown()) {// 已关闭的页面
            try {
                webSocket.close(1000, "");
            } catch (IOException e) {
            }
            return;
        }
        mSocket = webSocket;
        mHandler.sendEmptyMessage(ConstantValue.Ws_Connect);
    }

    @Override
    public void onFailure(IOException e, Response response) {
        mSocket = null;
        mHandler.sendEmptyMessage(ConstantValue.Ws_Disconnect);
    }

    @Override
    public void onMessage(ResponseBody message) throws IOException {
        // The body is read and closed before the shutdown check, so it is closed even when the
        // page has gone.
        ReceiveEvent event = mGson.fromJson(message.string(), ReceiveEvent.class);
        message.close();
        if (mSender.isShutdown())// 已关闭的页面
            return;
        // The event name is mapped through WsEvent.value to its code, which becomes msg.what, and
        // the ReceiveEvent travels as msg.obj.
        mHandler.obtainMessage(ConstantValue.WsEvent.value(event.getEvent()).getEventCode(), event).sendToTarget();
    }

    @Override
    public void onPong(Buffer payload) {
    }

    @Override
    public void onClose(int code, String reason) {
        mSocket = null;
        mHandler.sendEmptyMessage(ConstantValue.Ws_Disconnect);
    }
}
