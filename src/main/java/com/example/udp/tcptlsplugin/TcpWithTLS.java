/*
 * Provides a Cordova plugin that opens a TLS 1.2 socket with a client certificate and exchanges
 * framed text messages with a server. initialize builds the shared SSLContext from raw resources
 * (an RSA PKCS#8 client key, a client certificate and a CA certificate); connect must run after
 * it, and sendMessage and receiveMessage need a connected socket. Each outgoing message is a
 * 6-byte header (4-byte big-endian length, 2-byte type) followed by the text. receiveMessage runs
 * a read loop on the Cordova thread pool and streams results back through one kept callback, while
 * connect and closeSocket end that loop by closing the shared stream or clearing the socket.
 */
package com.example.udp.tcptlsplugin;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.chromium.ChromeSocketsTcp;
import org.json.JSONException;

public class TcpWithTLS extends ChromeSocketsTcp {

    private final static String LOG_TAG = "TCPWithTLS";
    /**
     * Static, so one context serves every instance; it is set by initialize and read by connect.
     */
    static SSLContext ssl_ctx;

    /**
     * Volatile because the receive loop on a pool thread reads it while connect and closeSocket
     * replace or clear it on the calling thread.
     */
    private volatile SSLSocket socket = null;
    private BufferedReader input;
    private BufferedWriter output;
    /**
     * The socket input stream as taken by the receive loop; connect and closeSocket close it so a
     * read blocked on it returns.
     */
    private InputStream stream;

    private String serverUrl = "192.168.1.175";
    private String serverPort = "9092";

    /**
     * Written both by connect and by the receive loop, each from its own check of the socket.
     */
    private boolean socketOpen = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Any failure below is only logged, so ssl_ctx keeps whatever state it reached and connect
        // then fails when it creates a socket.
        try {
            Context ctx = this.cordova.getActivity().getApplicationContext();
            ssl_ctx = SSLContext.getInstance("TLSv1.2");

            // Client private key in PKCS#8 form
            int resourceId = ctx.getResources().getIdentifier("raw/clientkeypkcs", null, ctx.getPackageName());
            InputStream source = ctx.getResources().openRawResource(resourceId);
            DataInputStream dis = new DataInputStream(source);
            // The whole resource is read as one DER-encoded PKCS#8 blob, which KeyFactory turns
            // into an RSA private key.
            byte[] keyBytes = new byte[dis.available()];
            dis.readFully(keyBytes);
            dis.close();
            PKCS8EncodedKeySpec spec =
                    new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey myPrivateKey = kf.generatePrivate(spec);


            resourceId = ctx.getResources().getIdentifier("raw/ca_cert", null, ctx.getPackageName());
            source = ctx.getResources().openRawResource(resourceId);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate caCert = (X509Certificate)cf.generateCertificate(source);
            source.close();
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks =
                    KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; KeyStore rejects entries until load has
            // been called.
            ks.load(null);
            // The CA is stored under its subject name, and tmf is initialised from the store while
            // the CA is its only entry, so the trust managers are built from just that
            // certificate.
            ks.setCertificateEntry(caCert.getSubjectX500Principal().getName(), caCert);
            tmf.init(ks);


            resourceId = ctx.getResources().getIdentifier("raw/client_cert", null, ctx.getPackageName());
            source = ctx.getResources().openRawResource(resourceId);

            cf = CertificateFactory.getInstance("X.509");

            X509Certificate clientCert = (X509Certificate)cf.generateCertificate(source);
            source.close();

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ks.setCertificateEntry("clientCert", clientCert);

            // The client certificate is the whole chain presented during client authentication,
            // with no intermediates.
            X509Certificate[] certChain = new X509Certificate[1];
            certChain[0] = clientCert;

            ks.setKeyEntry("importkey", myPrivateKey,
                    "password".toCharArray(), certChain);
            // The key manager copies the key entries when it is initialised, so this follows
            // setKeyEntry.
            kmf.init(ks, "password".toCharArray());
            // A null SecureRandom makes the context use its default source of randomness.
            ssl_ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        }catch (Exception e){
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    private void connect(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException{


        final String IP = args.getString(0);
        final int Port = args.getInt(1);

        Log.e(LOG_TAG, "Try connect to IP: " + IP);


        // True for any earlier socket, so every connect first tears down the previous connection;
        // closing its stream also wakes a receive loop blocked on it.
        socketOpen = socket != null && (socket.isClosed() || socket.isConnected() || socket.isBound());

        Log.e(LOG_TAG, "Socket was open? " + socketOpen);
        if (socketOpen) {
            try {
                if (stream != null) {
                    stream.close();
                }
                socket.close();
                socket = null;
                // One-second pause before opening the new connection; an interrupt skips it and
                // restores the thread's interrupt flag.
                Thread.sleep(1000);
            } catch (IOException ex) {
                Log.e(LOG_TAG, "Failed close Socket ");
                Log.e(LOG_TAG, "Error " + ex.getMessage());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        try {
            socket = null;
            // createSocket opens the TCP connection at once; the TLS handshake only runs at
            // startHandshake below.
            socket = (SSLSocket) ssl_ctx.getSocketFactory()
                    .createSocket(IP, Port);

            input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            // Registered before startHandshake so the listener sees the first handshake.
            socket.addHandshakeCompletedListener(new MyHandshakeListener());

            // Connect to SSL server
            socket.startHandshake();
            // The certificate must also name the host connected to, as HTTPS requires
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(IP, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Certificate does not name " + IP);
            }
            printSocketInfo(socket);


            // Reports "host:port" exactly as passed in, e.g. args ("example.org", 9092) give
            // "example.org:9092".
            callbackContext.success(IP + ":" + Port);
        } catch (final IOException e) {
            Log.e(LOG_TAG, "Failed connected to " + IP + ":" + Port);
            System.out.println(e);
            // Any IOException, including a failed handshake or the hostname check above, reaches
            // JavaScript as an error with an empty message.
            callbackContext.error("");
        }
    }

    // Writes the lenOfByte least significant bytes of x, big-endian
    private byte[] htonl(int x, int lenOfByte) {
        byte[] bytes = new byte[lenOfByte];
        for (int i = 0; i < lenOfByte; i++) {
            // Example: htonl(300, 4) gives {0x00,0x00,0x01,0x2C}, and htonl(5, 2) gives {0x00,0x05}.
            bytes[i] = (byte) (x >>> (8 * (lenOfByte - 1)));
            // Each pass moves the next byte up to the top of the window, so bytes above lenOfByte
            // are dropped: htonl(65536, 2) gives {0x00,0x00}.
            x = x << 8;
        }
        return bytes;
    }

    private int ntohl(byte[] a, int lenOfbytes) {
        // Only the first lenOfbytes bytes of a are read; with 4 bytes a first byte of 0x80 or more
        // gives a negative int, e.g. {0x80,0,0,0} gives Integer.MIN_VALUE.
        int result = 0;

        for(int i = 0; i < lenOfbytes; i++) {
            result <<= 8;

            // Each byte is an unsigned base-256 digit. Example: {0,0,7,0xD0} gives 2000.
            result |= a[i] & 0xFF;
        }

        return result;
    }

    /**
     * Writes the 6-byte header straight to the socket stream, past the BufferedWriter, so the
     * header goes out before the body text that sendMessage flushes next.
     */
    private void sendHeader(String data, int MessageType){
        try {
            // The length field is the number of bytes the writer encodes, in the default charset
            // as the writer uses it.
            byte[] bytesSize = htonl(data.getBytes().length, 4);
            // Only the low 16 bits of the type are sent, e.g. type 3 gives {0x00,0x03}.
            byte[] bytesType = htonl(MessageType, 2);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            outputStream.write(bytesSize);
            outputStream.write(bytesType);

            byte[] c = outputStream.toByteArray( );
            // Failures here are only logged, so sendMessage still writes the body.
            socket.getOutputStream().write(c);
        }catch(IOException e){
            Log.d("Exception!!", e.getMessage());
        }
    }

    private void sendMessage(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException{
        try {
            System.out.println(">>>>>>>>>>>>>.send..");
            String data = args.getString(0);
            int messageType = args.getInt(1);

            // Example: data "hi" with type 3 sends {0,0,0,2,0,3} followed by the 2 bytes of "hi".
            sendHeader(data, messageType);
            output.write(data);
            // Flushing on each message keeps the writer's buffer empty, which is what lets the
            // next header, written past the buffer, stay in order.
            output.flush();
            callbackContext.success();
        }catch(IOException e){
            Log.d("Exception!!", e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    private void closeSocket(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException{
        try {
            // The stream is closed before the socket so a receive loop blocked in read returns.
            if(socket != null && !socket.isClosed())
            {
                if (stream != null) {
                    stream.close();
                }
                socket.close();
            }

            if( socket != null ) {
                // A null socket is what makes the receive loop stop at its next open check.
                socket = null;
            }

            if( input!= null ) {
                try {
                    input.close();
                } catch( Exception e ) {}
                input = null;
            }

            if( output != null ) {
                try {
                    output.close();
                } catch( Exception e ) {}
                output = null;
            }

            callbackContext.success();
        }catch(IOException e){
            Log.d("Exception!!", e.getMessage());
        }
    }

    private void receiveMessage(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException{
        // Runs on a pool thread so the blocking reads don't hold the caller; every result is sent
        // with keepCallback so one callback carries every message.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                byte [] buffer;

                int contentLength = 0;
                int read = 0;
                try {
                    stream = socket.getInputStream();
                    buffer = new byte [1024];
                    // A read is taken as a header only when it returns exactly 6 bytes; a header
                    // that arrives in one read together with body bytes is taken as text.
                    read = stream.read(buffer);
                    String readResult = "";
                    // A first read that is no header is text, taken in below like any later chunk
                    boolean textFirst = read != 6;
                    while( read != - 1) {
                        if( read == 6 ) {
                            // 6-byte header: 4-byte length followed by 2-byte type
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            outputStream.write(buffer[0]);
                            outputStream.write(buffer[1]);
                            outputStream.write(buffer[2]);
                            outputStream.write(buffer[3]);
                            contentLength = ntohl(outputStream.toByteArray(), 4);
                            // readResult is cleared only here, so text arriving without headers
                            // keeps adding to each later result.
                            readResult = "";
                        }

                        // This is true for any non-null socket, closed or not, so only a null
                        // socket from closeSocket ends the loop here. The field is read once, as
                        // closeSocket may clear it meanwhile.
                        SSLSocket current = socket;
                        socketOpen = current != null && (current.isClosed() || current.isConnected() || current.isBound());

                        if( !socketOpen ) {
                            read = -1;
                            continue;
                        }

                        try {
                            // On the first pass with text the chunk already in buffer is used
                            // instead of reading again.
                            if( textFirst ) textFirst = false; else read = stream.read(buffer);
                            // A 6-byte read goes back to the top of the loop, where it is parsed
                            // as the next header.
                            if (read == 6) continue;
                            readResult += (read >= 0 ? new String(buffer, 0, read) : "");
                        } catch( IOException ex ) {
                            break;
                        }

                        // Example: a header of length 2000 followed by reads of 1024 and 976 bytes
                        // leaves 976, then 0, so the text is delivered after the second chunk.
                        contentLength -= read;

                        // Text read with no header in front starts from length 0, so it is
                        // delivered at once.
                        if( contentLength <= 0 ) {
                            PluginResult result = new PluginResult(PluginResult.Status.OK, readResult);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                            contentLength = 0;
                        }
                    }
                } catch (IOException e) {
                    Log.d("IOException>>>!!", e.getMessage());
                }
                // After the loop ends, whether at end of stream, on a null socket or on a read
                // error, two OK results with the text "first" are sent and the callback stays
                // open.
                PluginResult result = new PluginResult(PluginResult.Status.OK, "first");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);

                PluginResult result2 = new PluginResult(PluginResult.Status.OK, "first");
                result2.setKeepCallback(true);
                callbackContext.sendPluginResult(result2);
            }
        });
    }


    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            Arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return true if the action was handled.
     */
    @Override
    public boolean execute(final String action, final CordovaArgs args,
                           final CallbackContext callbackContext) throws JSONException {

        // Actions run on the calling thread except receiveMessage, which only schedules its loop
        // and returns.
        if ("connect".equals(action)) {
            connect(args, callbackContext);
        }else if ("sendMessage".equals(action)) {
            sendMessage(args, callbackContext);
        }else if ("receiveMessage".equals(action)) {
            receiveMessage(args, callbackContext);
        }else if ("closeSocket".equals(action)) {
            closeSocket(args, callbackContext);
        }else {
            // Returning false for any other name lets Cordova report the action as unknown.
            return false;
        }
        return true;
    }

    /**
     * Logs the negotiated cipher suite and peer host after each completed handshake on the socket
     * it is registered on.
     */
    public class MyHandshakeListener implements HandshakeCompletedListener {

        public void handshakeCompleted(HandshakeCompletedEvent event) {
            Log.d(LOG_TAG, "Handshake completed: " + event.getCipherSuite()
                    + " with " + event.getSession().getPeerHost());
        }
    }

    public class CustomTrustManager implements X509TrustManager {

        public CustomTrustManager() throws NoSuchAlgorithmException, KeyStoreException {

        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        /**
         * Logs the chain and returns without throwing; checkClientTrusted does nothing at all.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.d(LOG_TAG, Arrays.toString(chain));
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Builds a store holding only the raw/ca_cert certificate as a trusted entry under the alias
     * "server certificate".
     */
    private KeyStore readTrustStore() throws Exception {
        Context ctx = this.cordova.getActivity().getApplicationContext();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        int resourceId = ctx.getResources().getIdentifier("raw/ca_cert", null, ctx.getPackageName());
        InputStream source = ctx.getResources().openRawResource(resourceId);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate serverCertificate = cf.generateCertificate(source);

        trustStore.setEntry("server certificate", new KeyStore.TrustedCertificateEntry( serverCertificate ), null );
        return trustStore;
    }

    /**
     * Same as readTrustStore but for raw/client_cert, stored as a trusted certificate entry, not
     * as a key entry.
     */
    private KeyStore readClientKeyStore2() throws Exception {
        Context ctx = this.cordova.getActivity().getApplicationContext();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        int resourceId = ctx.getResources().getIdentifier("raw/client_cert", null, ctx.getPackageName());
        InputStream source = ctx.getResources().openRawResource(resourceId);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate clientCertificate = cf.generateCertificate(source);

        trustStore.setEntry("client private certificate", new KeyStore.TrustedCertificateEntry( clientCertificate ), null );

        return trustStore;
    }


    private KeyStore readClientKeyStore() throws Exception {
        Context ctx = this.cordova.getActivity().getApplicationContext();

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

        KeyFactory kf = KeyFactory.getInstance("RSA");

        return trustStore;

    }

    /**
     * Writes the same connection details both to standard output and to the log at error level;
     * the session it reads is the one completed by connect's handshake.
     */
    private static void printSocketInfo(SSLSocket s) {
        System.out.println("Socket class: " + s.getClass());
        System.out.println("   Remote address = "
                + s.getInetAddress().toString());
        System.out.println("   Remote port = " + s.getPort());
        System.out.println("   Local socket address = "
                + s.getLocalSocketAddress().toString());
        System.out.println("   Local address = "
                + s.getLocalAddress().toString());
        System.out.println("   Local port = " + s.getLocalPort());
        System.out.println("   Need client authentication = "
                + s.getNeedClientAuth());
        SSLSession ss = s.getSession();
        System.out.println("   Cipher suite = " + ss.getCipherSuite());
        System.out.println("   Protocol = " + ss.getProtocol());

        Log.e(LOG_TAG,"Socket class: " + s.getClass());
        Log.e(LOG_TAG,"   Remote address = "
                + s.getInetAddress().toString());
        Log.e(LOG_TAG,"   Remote port = " + s.getPort());
        Log.e(LOG_TAG,"   Local socket address = "
                + s.getLocalSocketAddress().toString());
        Log.e(LOG_TAG,"   Local address = "
                + s.getLocalAddress().toString());
        Log.e(LOG_TAG,"   Local port = " + s.getLocalPort());
        Log.e(LOG_TAG,"   Need client authentication = "
                + s.getNeedClientAuth());
        Log.e(LOG_TAG,"   Cipher suite = " + ss.getCipherSuite());
        Log.e(LOG_TAG,"   Protocol = " + ss.getProtocol());

    }

}
