/*
 * Keeps one shared TCP or TLS connection to a game server and moves length-framed packets between
 * it and native code. connect starts a ConnectingThread that opens the socket, then a
 * ConnectionThread that reassembles incoming packets for Native.NetReceivePacket and writes
 * outgoing ones for sendNetworkPacket. Failures go through connectFails, which on every third one
 * asks native code to drop TLS or reports the server unavailable. A default-network callback
 * reports lost internet, and a two-address HTTP probe can switch native code to a proxy. The
 * static socket, thread references and connecting flag are shared across these threads, and socket
 * closes run on a single-thread executor.
 */
package com.kb.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TCPClient implements HTTPResponseDelegate {
    /**
     * Set by connect and cleared once the attempt has a socket or fails, or by disconnect; while
     * it is set, connect ignores new calls.
     */
    public static boolean connecting = false;

    private static TCPClient _instance = null;
    /**
     * The reader and writer for the current socket, or null when there is none, in which case
     * sendNetworkPacket sends nothing.
     */
    private static ConnectionThread connectionThread = null;
    private static ConnectingThread connectingThread = null;
    /**
     * Shared by every instance; closeSocket clears it only if it still holds the socket just
     * closed.
     */
    private static Socket mSocket = null;
    /**
     * Target of the latest connect call, read later by ConnectingThread and, for serverSecure, by
     * connectFails to choose the fallback.
     */
    private String serverHost;
    private int serverPort;
    private boolean serverSecure;

    private boolean publicAccessReached = false;

    /**
     * One worker thread, so socket closes run off the caller's thread in the order submitted;
     * after shutdown no more are queued.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Failures since the last reset; any received data or a third failure resets it, and a value
     * of 1 marks a first failure.
     */
    private int connectTryings = 0;

    public TCPClient() {
        CreateAvailabilityListener();
    }

    private void CreateAvailabilityListener()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) Utils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.i("MOB", "The default network is now: " + network);
                }

                @Override
                public void onLost(Network network) {
                    if (Backgammon.isAllocated())
                        Backgammon.getInstance().execute(() -> Native.InternetUnavailable(NativeManager.Instance));
                }

                @Override
                public void onUnavailable() {
                    if (Backgammon.isAllocated())
                        Backgammon.getInstance().execute(() -> Native.InternetUnavailable(NativeManager.Instance));
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                }
            });
        }
    }

    /**
     * Runs on the executor; a socket that never connected is skipped, and a close error still
     * leaves mSocket cleared.
     */
    private void closeSocket(Socket socket)
    {
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A connection opened since then stays.
            if (mSocket == socket)
                mSocket = null;
        }
    }

    /**
     * Clearing _instance after Dispose makes the next getInstance build a fresh client, which
     * registers its own network callback.
     */
    public static void disposeInstance() {
        if (_instance != null) {
            _instance.Dispose();
            _instance = null;
        }
    }

    public static TCPClient getInstance() {
        if (_instance == null)
            _instance = new TCPClient();
        return _instance;
    }

    /**
     * disconnect runs first so its close is already queued; shutdown still runs queued tasks but
     * accepts no new ones.
     */
    public void Dispose() {
        disconnect();
        executorService.shutdown();
    }

    //region Public Access
    public void checkServerStatus()
    {
        Log.i("MOB", "Проверяем доступ к публичному адресу...");
        // The tag lets responseAccepted, reached because this object is the delegate, tell this
        // probe from the fallback one.
        HTTPClient.getInstance().getPolicy("https://resources.example/backgammon/settings/test.cfg", null, "TestHost1", this, false);
    }

    @Override
    public void responseAccepted(HTTPClient.BaseRequest request, int errorCode)
    {
        // A failed first probe starts the second and returns before publicAccessReached changes; a
        // successful first probe and every second probe fall through to the final check.
        if (request.file.contentEquals("TestHost1"))
        {
            if (errorCode != 0)
            {
                HTTPClient.getInstance().getPolicy("https://storage.yandexcloud.net/example-bucket/backgammon/settings/test.cfg", null, "TestHost2", this, false);
                return;
            }
        }
        else if (request.file.contentEquals("TestHost2"))
        {
            // A successful second probe stores the current build number as proxy_version and tells
            // native code to use the proxy.
            if (errorCode == 0 && request.responseData != null)
            {
                SharedPreferences prefs = Utils.context.getPreferences(Context.MODE_PRIVATE);
                if (prefs != null)
                    prefs.edit().putInt("proxy_version", Utils.GetBuild()).apply();

                Backgammon.getInstance().execute(() -> Native.UseProxy(NativeManager.Instance, true));
            }
        }

        // Example: error 0 with a two-byte body sets the flag true; a ten-byte body, or no body,
        // sets it false.
        if (errorCode != 0 || request.responseData == null || request.responseLength != 2)
        {
            Log.i("MOB", "Доступа к публичному адресу нету!");

            publicAccessReached = false;
        }
        else
        {
            publicAccessReached = true;

            Log.i("MOB", "Доступ к публичному адресу есть!");
        }
    }
    //endregion

    //region Socket stuff
    public void connect(String host, int port, boolean needSecure) {
        // The target is stored before the thread starts because ConnectingThread reads it from
        // these fields rather than from arguments.
        if (connecting)
            return;

        connecting = true;
        serverHost = host;
        serverPort = port;
        serverSecure = needSecure;

        Log.i("MOB", "Attempt to connect " + host + ":" + port);

        connectingThread = new ConnectingThread();
        connectingThread.start();
    }

    /**
     * Example: from a count of 0 or 1 it counts and returns true; from 2 it reaches 3, resets to
     * 0, posts NetServerUseUnsecureConnection for a secure target or NetServerUnavailable
     * otherwise, and returns false so callers skip NetConnectFailed.
     */
    public boolean connectFails() {
        connectTryings++;
        if (connectTryings >= 3)
        {
            connectTryings = 0;

            Log.w("MOB", "Не удалось подключиться к серверу");
            if (serverSecure)
            {
                if (Backgammon.isAllocated())
                    Backgammon.getInstance().execute(() -> Native.NetServerUseUnsecureConnection(NativeManager.Instance));
            }
            else
            {
                if (Backgammon.isAllocated())
                    Backgammon.getInstance().execute(() -> Native.NetServerUnavailable(NativeManager.Instance));
            }
            return false;
        }
        return true;
    }

    /**
     * cancel only lowers a flag; the reader's blocked read ends when the queued close shuts the
     * socket, and the reader then exits without counting a failure.
     */
    public void disconnect() {

        Log.i("MOB", "The connection was interrupted.");
        connecting = false;
        if (connectionThread != null)
            connectionThread.cancel();
        connectionThread = null;
        // Captured now so the queued close targets this socket even if a new connection replaces
        // mSocket before the executor runs it.
        Socket socket = mSocket;
        if (!executorService.isShutdown())
            executorService.submit(() -> closeSocket(socket));
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * True whenever the system reports any active network, without asking whether that network
     * reaches the internet.
     */
    public boolean isInternetAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) Utils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;
        return true;
    }

    public class ConnectingThread extends Thread {
        private boolean mHandshaked = false;

        /**
         * run calls this right after starting the reader, which reports a plain connection; for
         * TLS the report comes from the handshake listener's call instead.
         */
        private void connected() {
            if (!serverSecure || mHandshaked) {
                Log.i("MOB", "Connected to " + serverHost + ":" + serverPort);
                if (Backgammon.isAllocated())
                    Backgammon.getInstance().execute(() -> Native.NetConnected(NativeManager.Instance));
            }
        }

        private void failed() {
            connecting = false;
            connectingThread = null;
            mSocket = null;

            if (TCPClient.this.connectFails())
            {
                // The first failure while the internet is there checks whether the public address
                // is reachable.
                if (isInternetAvailable() && connectTryings == 1)
                    checkServerStatus();
                // Example: the first failure with a network present starts the probe and passes
                // true; the second passes false; the third posts nothing because connectFails
                // returned false.
                Backgammon.getInstance().execute(() -> Native.NetConnectFailed(NativeManager.Instance, isInternetAvailable() && connectTryings == 1));
            }
        }

        @Override
        public void run() {
            // createSocket and the Socket constructor both connect before returning, so a failed
            // TCP connect lands in the catches below, while the TLS handshake waits for the first
            // read.
            try {
                if (serverSecure) {
                    mSocket = ((SSLSocketFactory) SSLSocketFactory.getDefault())
                            .createSocket(serverHost, serverPort);
                    // From Android 7 the certificate must name the host: an SSLSocket checks no host name itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SSLParameters parameters = ((SSLSocket) mSocket).getSSLParameters();
                        parameters.setEndpointIdentificationAlgorithm("HTTPS");
                        ((SSLSocket) mSocket).setSSLParameters(parameters);
                    }

                    ((SSLSocket) mSocket).setUseClientMode(true);

                    ((SSLSocket) mSocket).addHandshakeCompletedListener(new HandshakeCompletedListener() {
                        @Override
                        public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
                            // SSLSocket starts the handshake on its first I/O, which is the
                            // reader's first read, so a secure NetConnected is posted from here.
                            mHandshaked = true;
                            connected();
                        }
                    });
                } else {
                    mSocket = new Socket(serverHost, serverPort);
                }

                connecting = false;
                connectingThread = null;

                if (mSocket != null) {
                    // The reader gets the socket itself, so it keeps using and finally closes that
                    // socket even if mSocket is later replaced.
                    connectionThread = new ConnectionThread(mSocket);
                    connectionThread.start();
                    connected();
                }

            } catch (NullPointerException e) {
                Log.e("NullPointerException", "Ошибка при соединении");
                failed();
            } catch (UnknownHostException e) {
                Log.e("UnknownHostException", "Ошибка при соединении");
                failed();
            } catch (IOException e) {
                Log.e("IOException", "Ошибка при соединении");
                failed();
            }
        }
    }

    /**
     * Owns one socket's buffered streams: run reassembles incoming packets, and write sends from
     * the caller's thread. Each packet carries its total length, header included, little-endian in
     * bytes 4 to 7, and is handed on whole.
     */
    public class ConnectionThread extends Thread {
        private volatile boolean mRunning = true;

        private final Socket mThreadSocket;
        /**
         * Stay null if the streams cannot be obtained; write then sends nothing, and run's first
         * read throws into its general catch.
         */
        private BufferedOutputStream mBufOutput;
        private BufferedInputStream mBufInput;

        /**
         * Unconsumed bytes start at mBufferOffset; both reset once every byte is consumed, and
         * consumed bytes stay in front until then.
         */
        private byte[] mBuffer = null;
        private int mBufferOffset = 0;

        public ConnectionThread(Socket socket) {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            mThreadSocket = socket;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();

                mBufInput = new BufferedInputStream(tmpIn);
                mBufOutput = new BufferedOutputStream(tmpOut);
            } catch (IOException e) {
                Log.e("MOB", "temp sockets not created", e);
            }
        }

        private void failed() {
            if (TCPClient.this.connectFails() && Backgammon.isAllocated())
            {
                Backgammon.getInstance().execute(() -> Native.NetConnectFailed(NativeManager.Instance, isInternetAvailable() && connectTryings == 1));
            }
        }

        /**
         * Two lowercase hex digits per byte, read as unsigned: {0x00, 0x00, 0x01, 0xFF} gives
         * "000001ff", since byte -1 becomes 255.
         */
        public String asHex(byte buf[]) {
            StringBuilder strbuf = new StringBuilder(buf.length * 2);
            int i;
            for (byte value : buf) {
                i = value;
                if (i < 0) i += 256;
                if (i < 16) strbuf.append("0");
                strbuf.append(Long.toString(i, 16));
            }
            return strbuf.toString();
        }


        @Override
        public void run() {
            // Each read that yields data resets connectTryings to 0, so the next failure counts as
            // a first one again; partial packets wait in mBuffer across reads.
            byte[] buffer = new byte[8192];
            int bytes;

            while (mRunning) {
                try {
                    bytes = mBufInput.read(buffer);
                    // Собираем полный входящий буфер из получаемых фрагментов
                    // Все эти фрагменты будут находиться в mBuffer
                    if (mBuffer != null) {
                        byte newBuffer[] = new byte[mBuffer.length + bytes];
                        System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
                        System.arraycopy(buffer, 0, newBuffer, mBuffer.length, bytes);

                        mBuffer = newBuffer;

                    } else {
                        mBuffer = new byte[bytes];
                        System.arraycopy(buffer, 0, mBuffer, 0, bytes);
                    }

                    //дальше достаем из байтов 4-7 (младший байт первым) длину нашего пакета данных
                    //Начинаем цикл извлечения из собранные пакетов
                    TCPClient.this.connectTryings = 0;

                    while (true) {
                        if (mBuffer != null && mBufferOffset + 8 <= mBuffer.length) {
                            // Bytes 7 down to 4 form a big-endian hex string: bytes 4 to 7 of 2C
                            // 01 00 00 give "0000012c", that is 300.
                            String s = asHex(new byte[]{mBuffer[mBufferOffset + 7], mBuffer[mBufferOffset + 6], mBuffer[mBufferOffset + 5], mBuffer[mBufferOffset + 4]});
                            long longVal = Long.parseLong(s, 16);

                            // Below 8 a packet cannot hold its own header, and above
                            // Integer.MAX_VALUE it cannot be an array; the IOException ends the
                            // loop as a failure.
                            if (longVal < 8 || longVal > Integer.MAX_VALUE)
                                throw new IOException("Invalid packet size: " + longVal);

                            //Если пакет в буфере еще не полный, то ждем дальнейших данных
                            int packetSize = (int) longVal;
                            // The long sum cannot overflow; example: offset 100, size 300 and 250
                            // bytes held give 400 > 250, so it waits for more data.
                            if ((long) mBufferOffset + packetSize > mBuffer.length) {
                                Thread.sleep(10);
                                break;
                            }

                            //Формируем указанной длины байтовый массив с которым будем далее работать. Передвигаем начало, чтобы указывал на начало следующий посылки
                            byte packetArray[] = new byte[packetSize];
                            System.arraycopy(mBuffer, mBufferOffset, packetArray, 0, packetSize);
                            mBufferOffset = mBufferOffset + packetSize;

                            // A fresh array per packet, so the queued task keeps its bytes while
                            // the reader goes on.
                            if (Backgammon.isAllocated())
                                Backgammon.getInstance().execute(() -> Native.NetReceivePacket(NativeManager.Instance, packetArray, packetSize));

                            //Если оба указателя одинаковое - значит мы скушали весь буфер
                            if (mBuffer.length == 0) return;
                            else {
                                // Example: 600 bytes holding two 300-byte packets reach offset
                                // 600, so the buffer is dropped; a partial third packet would keep
                                // it.
                                if ((mBufferOffset) == mBuffer.length) {
                                    mBuffer = null;
                                    mBufferOffset = 0;
                                }
                            }
                        }
                        else {
                            Thread.sleep(10);
                            break;
                        }
                    }
                }
                catch (SSLHandshakeException e) {
                    // SSLHandshakeException is itself an IOException, so it is caught before the
                    // general catch; it stops the loop and counts a failure.
                    Log.e("MOB", "handshake failed", e);
                    mRunning = false;

                    failed();
                }
                catch (Exception e) {
                    Log.e("MOB", "disconnected", e);
                    // Closed by disconnect(): no failure.
                    if (!mRunning)
                        break;
                    mRunning = false;

                    failed();
                }
            }

            // Once the loop ends, this thread's socket is closed on the executor, which clears
            // mSocket only if it still holds this socket.
            if (!executorService.isShutdown())
                executorService.submit(() -> closeSocket(mThreadSocket));
        }

        /**
         * Runs on the caller's thread; flush sends at once, and a write error stops the reader and
         * counts a failure.
         */
        public void write(byte[] buffer) {
            if (mBufOutput != null) {
                try {
                    mBufOutput.write(buffer);
                    mBufOutput.flush();

                    Log.e("", "Отправлено данных: " + buffer.length);

                } catch (IOException e) {
                    Log.e("MOB", "Exception during write", e);
                    mRunning = false;

                    failed();
                }
            }
        }

        public void cancel() {
            mRunning = false;
        }
    }
    //endregion

    //region Send packets
    public void sendNetworkPacket(byte[] data)
    {
        // The data is written as given, with no header added here.
        if (connectionThread != null)
            connectionThread.write(data);
    }
    //endregion
}
