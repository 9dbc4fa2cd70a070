/*
 * Stand-in for the game's ad server, an outside service that cannot be had here. It answers the
 * POST that GameMIDlet.loadAdImage sends (user id, uid, lastDay, runCount, runTime, 24 hourly
 * counts) with a user id (a new one for "000000"), the image length and the bytes of the
 * placeholder PNG it serves. It listens on 127.0.0.1 only.
 * Built with the tests, not into the game. Start: java -cp target/test-classes adserver.AdServer
 * [port] [png]   (defaults: 8765, stubs/adserver/ad.png)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AdServer {
  private final HttpServer server;
  private final byte[] image;
  private int nextUser = 100001;
  /** Requests answered so far. */
  public volatile int requests;

  public AdServer(int port, byte[] image) throws IOException {
    this.image = image;
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    this.server.createContext("/gameserver/downloadpic.do", this::answer);
    this.server.start();
  }

  private synchronized void answer(HttpExchange ex) throws IOException {
    DataInputStream in = new DataInputStream(ex.getRequestBody());
    String user = in.readUTF();
    String uid = in.readUTF();
    int lastDay = in.readInt();
    int runCount = in.readInt();
    int runTime = in.readInt();
    int[] hourly = new int[24];
    for (int i = 0; i < 24; i++) {
      hourly[i] = in.readInt();
    }
    if ("000000".equals(user)) {
      user = String.valueOf(nextUser++);
    }
    System.out.println("ad request uid=" + uid + " user=" + user + " lastDay=" + lastDay
        + " runCount=" + runCount + " runTime=" + runTime);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    out.writeUTF(user);
    out.writeInt(image.length);
    out.write(image);
    ex.getResponseHeaders().set("Content-Type", "application/binary");
    ex.sendResponseHeaders(200, body.size());
    ex.getResponseBody().write(body.toByteArray());
    ex.close();
    requests++;
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    String png = args.length > 1 ? args[1] : "stubs/adserver/ad.png";
    new AdServer(port, Files.readAllBytes(Paths.get(png)));
    System.out.println("ad server on 127.0.0.1:" + port);
  }
}
