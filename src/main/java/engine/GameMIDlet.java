/*
 * Starts the game, keeps run statistics in a record store and loads an advertisement image for the
 * game to show. startApp calls syncRecords, which loads or rewrites the "flag" record and then
 * counts this run and its hour, and only then builds the GameScreen. loadAdImage reuses the image
 * cached in the "ad" store while its day stamp is within five days. Otherwise it sends userId, uid
 * and the counters to the server through an HttpClient built from httpConfig, caches the reply and
 * creates the Image. The counters and userId are shared fields, so the request carries whatever
 * syncRecords and earlier fetches last left in them.
 */
package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.HttpClient;
import unnamed.RmsStore;
import unnamed.UrlBuilder;

public class GameMIDlet extends MIDlet implements Runnable {
  public int runCount = 0;
  public int runTime = 0;
  /**
   * One counter per hour of the day, indexed by Calendar.HOUR_OF_DAY.
   */
  public int[] hourlyRuns = new int[24];
  public String userId = null;
  public String uid = null;
  public long startTime = 0;
  public Image adImage;
  public HttpClient httpSession;
  public DataInput httpInput;
  public DataOutput httpOutput;
  public UrlBuilder httpConfig;
  /**
   * Day value loaded from the "flag" record and sent to the server with the counters.
   */
  public int lastDay = 0;
  /**
   * The WAP gateway the ad request tries first, from the "proxy" app property.
   */
  public String proxyHost;
  private GameScreen gameScreen;

  /**
   * Reads the "host", "port" and "proxy" application properties, with defaults when absent; a
   * non-numeric port makes Integer.parseInt throw, so construction fails.
   */
  public GameMIDlet() {
    this.httpConfig = new UrlBuilder(this);
    this.httpConfig.host = this.getAppProperty("host");
    if (this.httpConfig.host == null) {
      this.httpConfig.host = "www.gameserver.example";
    }

    String port = this.getAppProperty("port");
    if (port == null) {
      this.httpConfig.port = 80;
    } else {
      this.httpConfig.port = Integer.parseInt(port);
    }

    this.proxyHost = this.getAppProperty("proxy");
    if (this.proxyHost == null) {
      this.proxyHost = "10.0.0.172";
    }

    this.httpConfig.path = "/gameserver/";
    this.httpConfig.query = "downloadpic.do";

    for (int i = 0; i < 24; ++i) {
      this.hourlyRuns[i] = 0;
    }
  }

  /**
   * The "flag" record holds 27 ints in this order: lastDay, runCount, runTime, then the 24 hourly
   * counters; reads and writes must keep that order.
   */
  public final void syncRecords(boolean forceReset) {
    int loadedDay = 0;
    boolean shouldReset = false;
    RmsStore store = new RmsStore("flag");

    // Short-circuiting means a forced reset never reads the store, so the in-memory counters are
    // written as they stand.
    if (!forceReset && store.open(2) > 0) {
      this.lastDay = store.readInt();
      this.runCount = store.readInt();
      this.runTime = store.readInt();
      for (int i = 0; i < 24; i++) {
        this.hourlyRuns[i] = store.readInt();
      }
      store.close();
    } else {
      shouldReset = true;
    }

    if (forceReset || shouldReset) {
      store.clear();
      store.open(1);
      // The day written is one less than the one loaded, or 0 when none was loaded; for example,
      // lastDay 7 is written as 6.
      if (this.lastDay > 0) {
        loadedDay = this.lastDay - 1;
      }
      store.writeInt(loadedDay);
      store.writeInt(this.runCount);
      store.writeInt(this.runTime);
      for (int i = 0; i < 24; i++) {
        store.writeInt(this.hourlyRuns[i]);
      }
    }

    // These increments come after any write above, so they live only in memory and are not saved
    // by this call.
    ++this.runCount;
    Date currentTime = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(currentTime);
    // HOUR_OF_DAY is 0 to 23, so it always indexes hourlyRuns.
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    ++this.hourlyRuns[hour];
    System.out.println("runcount=" + this.runCount 
        + " runtimesave=" + this.hourlyRuns[hour] + " hour=" + hour);
    System.out.println("runtime=" + this.runTime);
    // Ends the write session opened after clear(); on the read path the store was already closed
    // above.
    store.close();
  }

  public final void destroyApp(boolean unconditional) {
  }

  /**
   * Fetches the ad image off the system's threads, since it may talk to the network.
   */
  public final void run() {
    loadAdImage();
  }

  /**
   * Returns false only when creating the Image fails, including the bundled default, and then
   * clears the ad cache; otherwise returns true. The "ad" record holds a day key, the user id, the
   * image length and the image bytes, in that order.
   */
  public final boolean loadAdImage() {
    byte adImageData[] = null;
    boolean fetchFailed = true;
    RmsStore store = new RmsStore("ad");
    Date currentTime = new Date();
    Calendar cal = Calendar.getInstance();
    // Days since 1 January 1970 in the calendar's time zone, so two keys differ by the days
    // between them, across month and year ends too.
    int currentDayKey = (int) ((currentTime.getTime() + cal.getTimeZone().getRawOffset()) / 86400000L);
    // The user id is read even from a stale record, so the server sees the same id again.
    if (store.open(2) > 0) {
      int cachedDay = store.readInt();
      this.userId = store.readUTF();
      System.out.println("rms usrid=" + this.userId);
      // For example, a cached key of 19000 stays usable through key 19005; at 19006 the image is
      // fetched again. Records of 100 bytes or fewer are treated as having no image.
      if (Math.abs(currentDayKey - cachedDay) <= 5 && store.size() > 100) {
        fetchFailed = false;
      } else {
        fetchFailed = true;
      }
      store.close();
    }

    if (this.userId == null) {
      this.userId = "000000";
    }

    // Alternate between the WAP gateway proxy and a direct connection
    for (int retry = 0; retry <= 5; ++retry) {
      if (retry % 2 == 0) {
        this.httpConfig.hostOverride = this.proxyHost;
        this.httpConfig.portOverride = 80;
        System.out.println("Proxy conn");
      } else {
        this.httpConfig.hostOverride = null;
        this.httpConfig.portOverride = -1;
        System.out.println("Direct conn");
      }

      try {
        if (!fetchFailed) {
          store.open(2);
          store.readInt();
          store.readUTF();
          adImageData = new byte[store.readInt()];
          store.readFully(adImageData, 0, adImageData.length);
          store.close();
          System.out.println("Read form RMS");
          break;
        }
      } catch (Exception e) {
        fetchFailed = true;
        adImageData = null;
        store.close();
      }

      try {
        if (fetchFailed) {
          System.out.println("Read form Http");
          this.httpSession = new HttpClient(this.httpConfig);
          this.httpOutput = this.httpSession.openOutput();
          // Request body order is userId, uid, lastDay, runCount, runTime, then the 24 hourly
          // ints; the reply starts with a user id and an image length.
          this.httpOutput.writeUTF(this.userId);
          if (this.uid == null) {
            this.uid = "APP_UID_PLACEHOLDER";
          }
          this.httpOutput.writeUTF(this.uid);
          this.httpOutput.writeInt(this.lastDay);
          this.httpOutput.writeInt(this.runCount);
          this.httpOutput.writeInt(this.runTime);
          for (int i = 0; i < this.hourlyRuns.length; ++i) {
            this.httpOutput.writeInt(this.hourlyRuns[i]);
          }
          this.httpInput = this.httpSession.openInput();
          this.userId = this.httpInput.readUTF();
          System.out.println("http usrid=" + this.userId);
          int responseLen = this.httpInput.readInt();
          adImageData = null;
          // A length of 0 means the server sent no image, so the cached bytes are used even when
          // stale.
          if (responseLen != 0) {
            adImageData = readBytes(this.httpInput, responseLen);
          } else if (store.open(2) > 0) {
            store.readInt();
            store.readUTF();
            adImageData = new byte[store.readInt()];
            store.readFully(adImageData, 0, adImageData.length);
            store.close();
          }

          this.httpSession.close();
          this.httpSession = null;
          // No new image and none cached: the bundled one is shown.
          if (adImageData == null) {
            break;
          }
          // The cache is rewritten with today's key, even when the bytes came from the old cache,
          // which makes them count as fresh for five more days.
          store.clear();
          store.open(1);
          store.writeInt(currentDayKey);
          store.writeUTF(this.userId);
          System.out.println("writefile usrid=" + this.userId);
          store.writeInt(adImageData.length);
          store.write(adImageData, adImageData.length);
          store.close();
          break;
        }
      } catch (Exception e) {
        if (this.httpSession != null) {
          this.httpSession.close();
        }
        store.close();
        this.httpSession = null;
        System.out.println(e);
      }
    }

    try {
      if (adImageData != null) {
        this.adImage = Image.createImage(adImageData, 0, adImageData.length);
      } else {
        this.adImage = Image.createImage("/defad.png");
      }
    } catch (Exception e) {
      System.out.println("create " + e);
      e.printStackTrace();
      // Clearing the cache keeps bytes that cannot be decoded from being reused on the next start.
      store.clear();
      return false;
    }

    store = null;
    return true;
  }

  /**
   * Reads exactly length bytes in chunks of up to 1024; for example, 2500 is read as 1024, 1024
   * and 452. The output grows with the bytes actually received, readFully fails if the stream ends
   * early, and a negative length throws so the caller's retry loop moves on.
   */
  private static byte[] readBytes(DataInput in, int length) throws IOException {
    if (length < 0) {
      throw new IOException("invalid length " + length);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    while (length > 0) {
      int n = Math.min(length, buf.length);
      in.readFully(buf, 0, n);
      out.write(buf, 0, n);
      length -= n;
    }
    return out.toByteArray();
  }

  public final void pauseApp() {
    if (this.gameScreen != null) {
      this.gameScreen.hideNotify();
    }
  }

  /**
   * The first call sets everything up; later calls, after a pause, only resume the screen. Any
   * exception during setup destroys the MIDlet.
   */
  public final void startApp() {
    if (this.gameScreen == null) {
      try {
        this.startTime = System.currentTimeMillis();
        this.syncRecords(false);
        this.uid = this.getAppProperty("uid");
        this.gameScreen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(this.gameScreen);
        this.gameScreen.startTimer();
      } catch (Exception e) {
        this.notifyDestroyed();
      }
    } else {
      this.gameScreen.showNotify();
    }
  }
}
