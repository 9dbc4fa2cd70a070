/*
 * Checks what survives leaving the game and starting it again: the launch counts, the ad image and
 * its cache, and a saved game. The tests run in name order, and each one depends on the record
 * stores left by the ones before it: a runs with no server, b starts AdServer on port 8765, and c
 * saves and then loads. exitFromTitle leaves through the title's exit row, and Game.start launches
 * again on the same stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * [ad] and [menus]: what the record stores keep when the game leaves and starts again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {
  /** Leaves the game from the title menu's exit, as a player does. */
  private static void exitFromTitle() throws Exception {
    Game.titleMenu();
    // Row 3 of the title's menu controller is the exit; a null frameTimer marks the game as
    // stopped.
    Menu menu = (Menu) Game.field(Game.field(Game.manager().scenes[0], "current"), "menuController");
    while (menu.cursor != 3) {
      Game.press(Canvas.UP);
    }
    Game.press(Canvas.FIRE);
    Game.waitFor(() -> Game.field(Game.screen, "frameTimer") == null);
  }

  /** Opens the in-game menu's system menu and picks row (0 load, 1 save, 2 back to the title). */
  private static void systemMenu(int row) throws Exception {
    GameManager m = Game.manager();
    Game.press(-6);
    Game.waitFor(() -> m.currentSceneIndex == 1);
    Menu menu = (Menu) Game.field(m.scenes[1], "menu");
    // Row 4 opens the system menu, and the second loop moves the same Menu object through that
    // menu's rows.
    while (menu.cursor != 4) {
      Game.press(Canvas.DOWN);
    }
    Game.press(Canvas.FIRE);
    Game.sleep(150);
    while (menu.cursor != row) {
      Game.press(Canvas.DOWN);
    }
    Game.press(Canvas.FIRE);
  }

  private static void waitForAd() throws Exception {
    Game.waitFor(() -> Game.midlet.adImage != null);
  }

  @Test
  public void a_noServerShowsTheBundledAdAndLaunchCountsSurvive() throws Exception {
    Game.start();
    waitForAd();
    // With no server listening, the bundled ad is shown, 120 pixels wide; the served ad in b is
    // 140 wide.
    assertEquals(120, Game.midlet.adImage.getWidth());
    // The count is 1 on the first launch and 2 on the next, so it is kept across an exit.
    assertEquals(1, Game.midlet.runCount);
    exitFromTitle();
    Game.start();
    assertEquals(2, Game.midlet.runCount);
    assertTrue(Game.midlet.runTime >= 0);
    waitForAd();
    assertEquals(120, Game.midlet.adImage.getWidth());
  }

  /** Restarts the game, which shows the served ad to user 100001. */
  private static void restartShowsTheServedAd() throws Exception {
    exitFromTitle();
    Game.start();
    waitForAd();
    assertEquals(140, Game.midlet.adImage.getWidth());
    // The server gives the first "000000" user the id 100001, and later restarts send that id
    // back, so it stays the same.
    assertEquals("100001", Game.midlet.userId);
  }

  @Test
  public void b_theAdComesFromTheServerAndThenFromTheCache() throws Exception {
    AdServer server = new AdServer(8765, Files.readAllBytes(Paths.get("stubs/adserver/ad.png")));
    try {
      restartShowsTheServedAd();
      assertEquals(1, server.requests);
      // a cache from five days ago is still used; the key counts days
      RecordStore ad = RecordStore.openRecordStore("ad", false);
      byte[] record = ad.getRecord(1);
      // Today's day number in local time is the millis plus the zone's raw offset, divided by
      // 86,400,000. The first int of record 1 is rewritten to five days ago, and the cache must
      // still serve the ad, so requests stays 1.
      long today = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 86400000L;
      ByteBuffer.wrap(record).putInt(0, (int) today - 5);
      ad.setRecord(1, record, 0, record.length);
      ad.closeRecordStore();
      restartShowsTheServedAd();
      assertEquals(1, server.requests);
    } finally {
      server.stop();
    }
    // After the server has stopped, the cached ad and the same user id are still shown.
    restartShowsTheServedAd();
  }

  @Test
  public void c_aSavedGameLoadsTheSameAfterARestart() throws Exception {
    Game.newGame();
    GameManager m = Game.manager();
    // Sets flag 7, item 2, money plus 23, item 11 equipped in slot 1, layout 4*2*3 and player
    // sprite 2, and puts the hero at (9,8).
    Game.run("item 2 1;trigger 7;money 23;equip 11 1;setAnimation 4*2*3;splayer 2;msprite 0 9 8 1;");
    Game.settle();
    // a step, so the hero's tile is not the one he entered the scene on
    Game.press(Canvas.RIGHT);
    Game.settle();
    Fighter hero = (Fighter) m.party.elementAt(0);
    // Stat (3,0) at 33 and spawnTimer at 7 differ from a fresh start, so the loaded values must
    // come from the save.
    hero.setStat(3, 0, 33, true);
    m.worldScene.spawnTimer = 7;
    systemMenu(1);
    Game.waitFor(() -> m.currentSceneIndex == 4 && Game.idle());
    // The game saves, goes back to the title and exits, so the next start can read only the
    // stores.
    systemMenu(2);
    Game.waitFor(() -> Game.manager() != m && Game.manager() != null);
    exitFromTitle();

    Game.start();
    Game.titleMenu();
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    GameManager n = Game.manager();
    Game.waitFor(() -> n.currentSceneIndex == 4 && Game.hero() != null && Game.idle());
    Fighter loaded = (Fighter) n.party.elementAt(0);
    assertEquals(1, n.party.size());
    // 123 is the new game's 100 plus the 23 from the script.
    assertEquals(123, n.money);
    assertEquals(33, loaded.getStat(3, 0));
    assertEquals(11, loaded.itemIds[1]);
    assertEquals(hero.getStat(7, 3), loaded.getStat(7, 3));
    assertTrue(ResourceRegistry.hasFlag(7));
    assertTrue(ResourceRegistry.hasItemCount(2, 1));
    assertTrue(ResourceRegistry.hasItemCount(1, 3));
    assertEquals(1, ResourceRegistry.getItem(11).limit);
    assertEquals("4*2*3", GraphicsUtil.layoutSpec);
    assertEquals("sprite_2", n.currentSprite);
    assertEquals("sprite_2", Game.hero().sheetName);
    assertEquals(1, n.worldScene.sceneId);
    assertEquals(10, Game.hero().cellX);
    assertEquals(8, Game.hero().cellY);
    assertEquals(1, Game.hero().facing);
    assertEquals(7, n.worldScene.spawnTimer);
    assertEquals(2, n.playerSpeed);
  }
}
