/*
 * Runs script commands through Game.run on one new game and checks the GameManager, the party, the
 * registry and the map after each one. Conditions are evaluated directly by a ConditionParser on
 * the same manager. The tests run in name order and share state, so money, items and sprites left
 * by one test are seen by the next. run waits for the commands to settle before the asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * [map] The script interpreter's commands, grouped by what they change, and the conditions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
  private static GameManager m;

  @BeforeClass
  public static void newGame() throws Exception {
    Game.start();
    Game.newGame();
    m = Game.manager();
  }

  private static void run(String commands) throws Exception {
    Game.run(commands);
    Game.settle();
  }

  private static boolean holds(String condition) {
    // A fresh parser on each call reads the shared manager, so money, choice and item conditions
    // see the current state.
    return new ConditionParser(m).evaluate(condition);
  }

  @Test
  public void conditions() throws Exception {
    assertTrue(holds("3>2"));
    assertFalse(holds("2>3"));
    assertTrue(holds("2<3&1=1"));
    assertTrue(holds("0|1"));
    assertFalse(holds("!1"));
    assertTrue(holds("!(1&0)"));
    assertFalse(holds("(1|0)&0"));
    m.money = 100;
    assertTrue(holds("money>99"));
    assertTrue(holds("(money=100)&!event[7]"));
    // This is true whichever way & and | group, (a&b)|0 or a&(b|0), so it leaves their precedence
    // open.
    assertTrue(holds("money>99&2<3|0"));
    // These values back choice=1 and result=0 below.
    m.spareCounter = 1;
    m.selectedSlot = 0;
    assertTrue(holds("choice=1"));
    assertTrue(holds("money=100&choice=1"));
    assertTrue(holds("(result=0)&(choice>0)"));
    // With 3 of item 1, the check for 3 holds and the check for 4 fails.
    assertTrue(holds("item[1,3]"));
    assertFalse(holds("item[1,4]"));
    assertTrue(holds("item[10,1]"));
    assertTrue(holds("level[1]=1"));
  }

  @Test
  public void partyCommands() throws Exception {
    // aplayer 1 adds member 1 to the party, and dplayer 1 takes it out again.
    run("aplayer 1;");
    assertEquals(2, m.party.size());
    run("dplayer 1;");
    assertEquals(1, m.party.size());
    Fighter hero = (Fighter) m.party.elementAt(0);
    run("magic 1 21;");
    assertEquals(21, hero.actions[1]);
    // state sets stats (3,0) and (5,0); a -1 fills each one up to its maximum, (2,3) or (4,3).
    run("state 5 2;");
    assertEquals(5, hero.getStat(3, 0));
    assertEquals(2, hero.getStat(5, 0));
    run("state -1 -1;");
    assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
    assertEquals(hero.getStat(4, 3), hero.getStat(5, 0));
    run("equip 12 1;");
    assertEquals(12, hero.itemIds[2]);
    assertTrue(ResourceRegistry.hasItemCount(12, 1));
    run("setAnimation 4*2*2;");
    // The hero's renderer becomes the registry's drawable for the same spec, and splayer 3 loads
    // sheet sprite_3.
    assertSame(ResourceRegistry.getDrawable("4*2*2"), Game.field(Game.hero(), "renderer"));
    run("sanimation 4*2*4;splayer 3;");
    assertEquals("sprite_3", Game.hero().sheetName);
  }

  @Test
  public void itemsAndMoney() throws Exception {
    int money = m.money;
    // The money changes by 50 minus 20, plus 30 in all, and item 2 goes up 2 and down 1, leaving
    // 1.
    run("money 50;money -20;item 2 2;item 2 -1;");
    assertEquals(money + 30, m.money);
    assertEquals(1, ResourceRegistry.getItem(2).count);
    run("item 2 -1;");
    assertFalse(ResourceRegistry.hasItemCount(2, 1));
    // Counts stop at 99 and money stops at 999999.
    run("item 1 100;money 2000000;");
    assertEquals(99, ResourceRegistry.getItem(1).count);
    assertEquals(999999, m.money);
  }

  @Test
  public void spriteCommands() throws Exception {
    // Serial 1 steps one cell right, waits, steps back and waits; sprite 9 starts at (10,10) on
    // it, so it goes to x 11 and back to 10.
    run("cserial 1 xmove,1/wait,3/xmove,-1/wait,3/;csprite 9 路人 10 10 2 0 2 2 4*2*4 4 serial 1 0 5;");
    MapObject walker = m.worldScene.findSpriteById(9);
    assertNotNull(walker);
    Game.waitFor(() -> walker.cellX == 11);
    Game.waitFor(() -> walker.cellX == 10);
    run("msprite 9 13 3 1;");
    assertEquals(13, walker.cellX);
    assertEquals(1, walker.facing);
    // setSprite 9 0 disables the sprite; dsprite removes it and clears its tileFlags cell at row
    // 3, column 13.
    run("control 9 still;setSprite 9 0;");
    assertFalse(walker.enabled);
    run("setSprite 9 1;dsprite 9;");
    assertNull(m.worldScene.findSpriteById(9));
    assertEquals("the cell is free again", 0, m.worldScene.tileFlags[3 * m.worldScene.mapCols + 13]);
    // The first number of map picks the array: 2 writes tileFlags and 0 writes baseTiles; the flag
    // is cleared back to 0 first.
    run("map 2 6 6 7;");
    assertEquals(7, m.worldScene.tileFlags[6 * m.worldScene.mapCols + 6]);
    run("map 2 6 6 0;map 0 6 6 5;");
    assertEquals(5, m.worldScene.baseTiles[6 * m.worldScene.mapCols + 6]);
    // the new tile shows on the map at once
    int[] want = new int[1];
    int[] got = new int[1];
    // Reads a pixel 3 pixels into tile 5 of the map image, at (5*16+3, 3), and after 300 ms the
    // same spot in cell (6,6) of the buffer, offset by the scroll.
    ResourceRegistry.getImage(m.worldScene.mapImageName).image.getRGB(want, 0, 1, 5 * 16 + 3, 3, 1, 1);
    Game.sleep(300);
    m.worldScene.bufferImages[0].getRGB(got, 0, 1, m.worldScene.scrollX + 6 * 16 + 3, m.worldScene.scrollY + 6 * 16 + 3, 1, 1);
    assertEquals(want[0], got[0]);
    run("msprite 0 2 2 2;backward 0;");
    // After backward 0 the hero is either still moving or already off row 2.
    assertTrue(Game.hero().dirty || Game.hero().cellY != 2);
    run("scenter 1;");
    assertSame(m.worldScene.findSpriteById(1), m.worldScene.focusSprite);
    // pcenter drops the focus sprite and scrolls to x 0; scenter 0 puts the camera back on sprite
    // 0.
    run("pcenter 1 1 4;");
    assertNull(m.worldScene.focusSprite);
    assertEquals(0, m.worldScene.scrollX);
    run("scenter 0;");
  }

  @Test
  public void sceneCommands() throws Exception {
    run("scene 2 7 10 0;");
    assertEquals(2, m.worldScene.sceneId);
    assertEquals(7, Game.hero().cellX);
    // Each effect mode from 0 to 4 must turn the effect layer on.
    for (int mode = 0; mode <= 4; mode++) {
      Game.run("effect " + mode + ";");
      Game.waitFor(() -> m.effectLayer.active);
      Game.settle();
    }
    run("scene 1 4 6 2;");
    assertEquals(1, m.worldScene.sceneId);
  }

  @Test
  public void flowCommands() throws Exception {
    m.money = 10;
    // From 10 the outer if holds and adds 1, making 11. The inner if fails and skips to its end.
    // Then 1 more makes 12, and the 1 after the outer end makes 13.
    run("if money>5;money 1;if money<5;money 100;end;money 1;end;money 1;");
    assertEquals(13, m.money);
    // halt stops the rest of the line, so the 100 is never added and money ends at 14.
    run("money 1;halt;money 100;");
    assertEquals(14, m.money);
    // The money stays at 14 while delayTicks counts and reaches 15 once the delay is over.
    Game.run("delay 20;money 1;");
    Game.waitFor(() -> m.delayTicks > 0);
    assertEquals(14, m.money);
    Game.settle();
    assertEquals(15, m.money);
    // a quoted first word is read as a word
    run("\"money\" 1;");
    assertEquals(16, m.money);
    // a non-persistent event runs once
    EntryKey welcome = (EntryKey) Game.field(ResourceRegistry.class, "flags").getClass()
        .getMethod("get", Object.class).invoke(Game.field(ResourceRegistry.class, "flags"), new FrameKey(9));
    assertTrue(welcome.locked);
    Game.run("trigger 9;");
    Game.sleep(300);
    assertTrue(m.dialogBox.isIdle());
    Game.run("info 你好;");
    Game.waitFor(() -> !m.dialogBox.isIdle());
    Game.settle();
  }
}
