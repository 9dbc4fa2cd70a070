package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one POST at a time. Call openOutput, write the body, call openInput, read the reply, then
 * call close before the next request.
 */
public final class HttpClient {
    private UrlBuilder server;
    private HttpConnection connection;
    private DataOutputStream output;
    private DataInputStream input;

    public HttpClient(UrlBuilder server) {
        this.server = server;
    }

    /**
     * Closes the connection, input and output in that order. Each failure is logged or ignored,
     * and every field is nulled so openOutput can be used again.
     */
    public final void close() {
        System.out.println("net.PullHttp.close");
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.connection = null;
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.input = null;
        if (this.output != null) {
            try {
                this.output.close();
            } catch (Exception ignored) {
            }
        }

        this.output = null;
        System.gc();
    }

    public final DataOutput openOutput() throws Exception {
        try {
            if (this.connection != null) {
                // A second openOutput before close throws here. The catch then calls close,
                // which also closes the connection already open.
                throw new IllegalStateException();
            } else {
                System.out.print("net.PullHttp.request ");
                System.out.print(this.server.getOverrideHostPort());
                System.out.print(' ');
                System.out.println(this.server.buildUrl("http"));
                // Read-write with timeouts on. The request goes to the override address,
                // and the real host:port travels in the X-Online-Host header.
                this.connection = (HttpConnection) Connector.open(this.server.buildOverrideUrl("http"), Connector.READ_WRITE, true);
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("X-Online-Host", this.server.getHostPort());
                this.connection.setRequestProperty("Content-Type", "application/binary");
                this.output = this.connection.openDataOutputStream();
                return this.output;
            }
        } catch (Exception e) {
            this.close();
            e.printStackTrace();
            // The original exception is rethrown after cleanup.
            throw e;
        }
    }

    public final DataInput openInput() throws Exception {
        try {
            if (this.connection == null) {
                // Calling this before openOutput throws, and close runs.
                throw new IllegalStateException();
            } else {
                System.out.println("net.PullHttp.response");
                this.input = this.connection.openDataInputStream();
                int responseCode;
                // Any status other than 200 fails.
                if (200 != (responseCode = this.connection.getResponseCode())) {
                    throw new IOException(responseCode + this.connection.getResponseMessage());
                } else {
                    return this.input;
                }
            }
        } catch (Exception e) {
            this.close();
            e.printStackTrace();
            // Every failure, the status check included, ends the connection and is replaced by one
            // fixed message.
            throw new IOException("无法连接服务器！");
        }
    }
}
