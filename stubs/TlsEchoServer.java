/*
 * Stand-in for the TLS server that the app's TcpWithTLS plug-in talks to, which can't be had here.
 * It echoes every frame (4-byte big-endian length, 2-byte type, then the text) back to the client,
 * header and text as two writes, and prints what it read. A client must show a certificate signed
 * by the CA in src/main/res/raw/ca_cert.pem; the server's own certificate and key are in
 * stubs/server.p12 (password "password").
 *
 * Run from the project folder: java stubs/TlsEchoServer.java [port]   (0 takes any free port)
 */

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class TlsEchoServer {

    private static final char[] PASSWORD = "password".toCharArray();

    public static void main(String[] args) throws Exception {
        KeyStore own = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            own.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(own, PASSWORD);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream("src/main/res/raw/ca_cert.pem")) {
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        System.out.println("listening on " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> echo(client)).start();
        }
    }

    private static void echo(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] header = new byte[6];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException closed) {
                    return;
                }
                int length = ByteBuffer.wrap(header).getInt(0);
                int type = ByteBuffer.wrap(header).getShort(4) & 0xFFFF;
                byte[] text = new byte[length];
                in.readFully(text);
                System.out.println("type=" + type + " length=" + length + " text="
                        + new String(text, StandardCharsets.UTF_8));
                out.write(header);
                out.write(text);
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }
}
