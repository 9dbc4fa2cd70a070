/*
 * Drives the hero on the first map of one new game, started once for the whole class, by running
 * script commands and pressing keys, then checks cells, pixels, facing, items, flags and dialog
 * state. place moves the hero with an msprite command and settles, so each test begins from a
 * known cell and facing. The tests share that one game, so a flag or item one of them sets stays
 * for the others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * [map] Walking, the characters, trigger zones and dialogs on the first map of a new game.
 */
public class MapTest {
  @BeforeClass
  public static void newGame() throws Exception {
    Game.start();
    Game.newGame();
  }

  /**
   * Builds a command such as "msprite 0 9 6 2;" for sprite 0, the hero; the settle lets the move
   * finish before any key is pressed.
   */
  private static void place(int x, int y, int facing) throws Exception {
    Game.run("msprite 0 " + x + " " + y + " " + facing + ";");
    Game.settle();
  }

  @Test
  public void aTapWalksOneTileAndAHeldKeyKeepsWalking() throws Exception {
    place(9, 6, 2);
    MapObject hero = Game.hero();
    Game.press(Canvas.RIGHT);
    Game.settle();
    assertEquals(10, hero.cellX);
    assertEquals(6, hero.cellY);
    // 160 is ten cells of 16 pixels, so the tap stopped exactly on the tile and not partway
    // through a step.
    assertEquals(160, hero.pixelX);
    Game.hold(Canvas.DOWN, 700);
    Game.settle();
    assertEquals(10, hero.cellX);
    // How far a 700 ms hold carries the hero depends on timing, so only a lower bound is checked:
    // from row 6 to at least row 8.
    assertTrue("held key walked " + hero.cellY, hero.cellY >= 8);
    assertEquals(2, hero.facing);
  }

  @Test
  public void wallsAndCharactersBlockAStep() throws Exception {
    place(1, 6, 3);
    Game.press(Canvas.LEFT);
    Game.settle();
    // The step left from x 1 is refused, but the hero still turns to face 3.
    assertEquals(1, Game.hero().cellX);
    assertEquals(3, Game.hero().facing);
  }

  @Test
  public void aZoneRunsItsCommandsOnce() throws Exception {
    place(3, 4, 0);
    // The zone north of (3,4) must not have fired yet; entering it moves the hero to row 3, gives
    // one of item 2 and sets flag 7.
    assertFalse(ResourceRegistry.hasFlag(7));
    Game.press(Canvas.UP);
    Game.waitFor(() -> !Game.manager().dialogBox.isIdle());
    Game.settle();
    assertEquals(3, Game.hero().cellY);
    assertTrue(ResourceRegistry.hasItemCount(2, 1));
    assertTrue(ResourceRegistry.hasFlag(7));
    // Entering the zone a second time must not give a second item 2.
    place(3, 4, 0);
    Game.press(Canvas.UP);
    Game.settle();
    assertFalse(ResourceRegistry.hasItemCount(2, 2));
  }

  @Test
  public void aZoneCanTurnTheHeroBack() throws Exception {
    place(13, 14, 3);
    Game.press(Canvas.LEFT);
    Game.waitFor(() -> !Game.manager().dialogBox.isIdle());
    Game.settle();
    // The zone's commands put the hero back on x 13 after its dialog.
    assertEquals(13, Game.hero().cellX);
  }

  @Test
  public void walkingIntoACharacterTalksAndAChoiceIsRead() throws Exception {
    place(5, 6, 0);
    int herbs = ResourceRegistry.getItem(1).count;
    // nothing on the map reads the fire key: these presses do not turn the first page later
    Game.press(Canvas.FIRE);
    Game.press(Canvas.FIRE);
    Game.press(Canvas.UP);
    GameManager m = Game.manager();
    Game.waitFor(() -> !m.dialogBox.isIdle());
    MapObject elder = m.worldScene.findSpriteById(1);
    assertEquals("the elder turns to the hero", 2, elder.facing);
    Game.typed();
    // The same text object 300 ms after typing ends shows that the page waits for a key.
    Object page = Game.field(m.dialogBox, "text");
    Game.sleep(300);
    assertSame(page, Game.field(m.dialogBox, "text"));
    // turn the pages of the say, then pick the second answer of the choose
    Game.readDialog();
    Game.typed();
    // Cleared first, so that a value of 1 after the choose can only come from the RIGHT press
    // picking the second answer.
    m.spareCounter = 0;
    Game.press(Canvas.RIGHT);
    Game.readDialog();
    assertEquals(1, m.spareCounter);
    Game.readDialog();
    Game.settle();
    // Talking leaves the herb count and the hero's cell unchanged; the walk into the elder does
    // not move him.
    assertEquals(herbs, ResourceRegistry.getItem(1).count);
    assertEquals(5, Game.hero().cellX);
    assertEquals(6, Game.hero().cellY);
  }
}
