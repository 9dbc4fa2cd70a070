/*
 * Walks the menus in a fixed order, a to g, on one game that is started once. Each test leaves
 * either the map, which is scene index 4, or the title, as the next test expects. The helpers read
 * a scene's open Menu through Game.field, move its cursor with DOWN and confirm with FIRE, or
 * press back until the map returns. The tests check list ids, stats, money, item counts and dialog
 * text, and they set money or run scripts directly to set up each case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * [menus] The title menu, the in-game menu, the shop, the end screen and pause.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Raw key codes passed to Game.press: MENU opens the in-game menu (scene 1), and BACK steps out
   * of its lists.
   */
  private static final int MENU = -6;
  private static final int BACK = -7;

  @BeforeClass
  public static void start() throws Exception {
    Game.start();
  }

  /**
   * Reads the menu field of a scene; in these tests scenes[1] is the in-game menu and scenes[2] is
   * the shop.
   */
  private static Menu menu(int scene) throws Exception {
    return (Menu) Game.field(Game.manager().scenes[scene], "menu");
  }

  /** Moves the open menu's cursor to row, then confirms. */
  private static void choose(int scene, int row) throws Exception {
    // Ends only when the cursor is on row, so row must be one that DOWN presses reach.
    while (menu(scene).cursor != row) {
      Game.press(Canvas.DOWN);
    }
    Game.press(Canvas.FIRE);
    Game.sleep(150);
  }

  /** Presses back until the map shows again. */
  private static void backToTheMap() throws Exception {
    // Each BACK is followed by a pause, so the scene can change before the index is read again.
    while (Game.manager().currentSceneIndex != 4) {
      Game.press(BACK);
      Game.sleep(100);
    }
  }

  private static Fighter hero() throws Exception {
    // The first party member is the hero whose equipment and stats the tests check.
    return (Fighter) Game.manager().party.elementAt(0);
  }

  @Test
  public void a_titleContinueWithoutASaveAndHelp() throws Exception {
    Game.titleMenu();
    GameManager m = Game.manager();
    // The second title row is continue; with no save the box shows the no-save message.
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    Game.waitFor(() -> !m.dialogBox.isIdle());
    assertEquals("无效存档", Game.field(m.dialogBox, "text"));
    // the box closes by itself: a press while it shows is not taken by the menu after it
    Game.press(Canvas.FIRE);
    Game.settle();
    assertTrue(m.dialogBox.isIdle());
    // Two rows further down is help, which replaces the screen with a HelpForm; its back command
    // returns to the game canvas.
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    Game.waitFor(() -> Display.getDisplay(Game.midlet).getCurrent() instanceof HelpForm);
    HelpForm help = (HelpForm) Display.getDisplay(Game.midlet).getCurrent();
    assertTrue(((StringItem) help.get(0)).getText().startsWith("方向键"));
    help.commandAction(help.backCommand, help);
    Game.waitFor(() -> Display.getDisplay(Game.midlet).getCurrent() == Game.screen);
    // Two UPs bring the cursor back to the first row, which starts a new game for the later tests.
    Game.press(Canvas.UP);
    Game.press(Canvas.UP);
    Game.press(Canvas.FIRE);
    Game.waitFor(() -> m.currentSceneIndex == 4 && Game.hero() != null && Game.idle());
  }

  @Test
  public void b_statSheetAndEquipment() throws Exception {
    GameManager m = Game.manager();
    Game.press(MENU);
    Game.waitFor(() -> m.currentSceneIndex == 1);
    // Row 0 and then row 0 again reach list 7; the two BACKs return to the top menu.
    choose(1, 0);
    choose(1, 0);
    assertEquals(7, menu(1).listId);
    Game.press(BACK);
    Game.press(BACK);
    // the weapon slot: take the sword off, then put it on again
    choose(1, 1);
    choose(1, 0);
    assertEquals(5, menu(1).listId);
    choose(1, 0);
    assertEquals(3, menu(1).listId);
    // Item 10 starts in weapon slot 0. Taking it off must lower getStat(6,3) by exactly 5 and
    // leave its limit at 0, and putting it back restores both.
    Item sword = ResourceRegistry.getItem(10);
    assertEquals(10, hero().itemIds[0]);
    int attack = hero().getStat(6, 3);
    choose(1, 0);
    Game.waitFor(() -> menu(1).listId == 5);
    assertEquals(0, hero().itemIds[0]);
    assertEquals(attack - 5, hero().getStat(6, 3));
    assertEquals(0, sword.limit);
    choose(1, 0);
    choose(1, 1);
    Game.waitFor(() -> menu(1).listId == 5);
    assertEquals(10, hero().itemIds[0]);
    assertEquals(attack, hero().getStat(6, 3));
    backToTheMap();
  }

  @Test
  public void c_usingAnItemOnAMember() throws Exception {
    GameManager m = Game.manager();
    // Sets getStat(3,0) to 5, as ScriptTest shows for state, so that item 1 has something to
    // restore.
    Game.run("state 5 -1;");
    Game.settle();
    int herbs = ResourceRegistry.getItem(1).count;
    Game.press(MENU);
    Game.waitFor(() -> m.currentSceneIndex == 1);
    choose(1, 2);
    assertEquals(3, menu(1).listId);
    assertSame(ResourceRegistry.getItem(1), menu(1).current);
    choose(1, 0);
    assertEquals(4, menu(1).listId);
    choose(1, 0);
    Game.waitFor(() -> menu(1).listId == 3);
    // 35 is the 5 set above plus what one item 1 restores, and one herb is used up.
    assertEquals(35, hero().getStat(3, 0));
    assertEquals(herbs - 1, ResourceRegistry.getItem(1).count);
    backToTheMap();
  }

  @Test
  public void d_shopBuysAndSells() throws Exception {
    GameManager m = Game.manager();
    // The first number selects the mode: 0 here buys from the listed items, and "shop 1" below
    // sells.
    Game.run("shop 0 1 2 10 11 12 13 14;");
    Game.waitFor(() -> m.currentSceneIndex == 2);
    // With 25 money, one hat at 20 leaves 5, and a second hat is refused with the cannot-afford
    // message.
    m.money = 25;
    int hats = ResourceRegistry.getItem(11).count;
    choose(2, 3); // the hat, 20
    choose(2, 0);
    Game.waitFor(() -> menu(2).listId == 1);
    assertEquals(5, m.money);
    assertEquals(hats + 1, ResourceRegistry.getItem(11).count);
    choose(2, 3);
    choose(2, 0);
    Game.waitFor(() -> !m.dialogBox.isIdle());
    assertEquals("买不起了", Game.field(m.dialogBox, "text"));
    Game.settle();
    backToTheMap();

    Game.run("shop 1;");
    Game.waitFor(() -> m.currentSceneIndex == 2);
    // The goods are read from the shop scene's items, because the row of the hat depends on what
    // is left out, such as the equipped sword.
    Vector<?> goods = (Vector<?>) Game.field(m.scenes[2], "items");
    assertFalse("the worn sword is not for sale", goods.contains(ResourceRegistry.getItem(10)));
    choose(2, goods.indexOf(ResourceRegistry.getItem(11)));
    choose(2, 0);
    // Selling the hat returns 10 of its price of 20, so money goes from 5 to 15.
    Game.waitFor(() -> m.money == 5 + 10);
    assertEquals(hats, ResourceRegistry.getItem(11).count);
    backToTheMap();
  }

  @Test
  public void e_pauseSkipsFramesAndDropsHeldKeys() throws Exception {
    GameManager m = Game.manager();
    Game.run("msprite 0 9 8 2;");
    Game.settle();
    // DOWN is pressed and never released before hideNotify, so the pause must drop it; frameCount
    // must not change while the screen is hidden.
    Game.screen.keyPressed(Game.screen.getKeyCode(Canvas.DOWN));
    Game.screen.hideNotify();
    Game.sleep(200);
    int frames = m.frameCount;
    Game.sleep(500);
    assertEquals(frames, m.frameCount);
    Game.screen.showNotify();
    // showNotify marks the whole map for redrawing.
    assertTrue(m.worldScene.redrawAll);
    Game.sleep(600);
    assertTrue(m.frameCount != frames);
    Game.screen.keyReleased(Game.screen.getKeyCode(Canvas.DOWN));
    Game.settle();
    // Starting at row 8, the hero may finish the step under way but must not keep walking, so he
    // ends at row 9 at most.
    assertTrue("held key dropped, walked " + Game.hero().cellY, Game.hero().cellY <= 9);
  }

  /** Saves from the in-game menu's system menu and returns the message shown. */
  private static Object saveFromTheMenu() throws Exception {
    GameManager m = Game.manager();
    Game.press(MENU);
    Game.waitFor(() -> m.currentSceneIndex == 1);
    choose(1, 4);
    choose(1, 1);
    Game.waitFor(() -> !m.dialogBox.isIdle());
    return Game.field(m.dialogBox, "text");
  }

  @Test
  public void f_saveHereNotOnTheRoadAndBackToTheTitle() throws Exception {
    GameManager m = Game.manager();
    Game.run("msprite 0 9 8 2;");
    Game.settle();
    // At (9,8) on the first map the save succeeds.
    assertEquals("存档完成", saveFromTheMenu());
    Game.waitFor(() -> m.currentSceneIndex == 4 && Game.idle());

    // a save that the record store cannot take is not reported done
    File store = Files.walk(((File) Game.field(Game.class, "home")).toPath())
        .filter(p -> p.endsWith("record.rs")).findFirst().get().toFile();
    store.delete();
    store.mkdir();
    assertEquals("此处不行", saveFromTheMenu());
    Game.settle();
    store.delete();
    backToTheMap();

    // Scene 2 refuses saving with the same message; row 2 of the system menu then returns to the
    // title, which brings a new GameManager.
    Game.run("scene 2 7 10 0;");
    Game.waitFor(() -> m.worldScene.sceneId == 2);
    Game.settle();
    assertEquals("此处不行", saveFromTheMenu());
    Game.settle();
    choose(1, 2);
    Game.waitFor(() -> Game.manager() != m && Game.manager() != null);
    Game.titleMenu();
  }

  @Test
  public void g_theClearedEndScreenLeadsToTheTitle() throws Exception {
    // FIRE on the title's first row starts a new game. "stage 0 2" then brings scene 0 to state 2
    // with result 1, and within 20 s it returns to the title.
    Game.press(Canvas.FIRE);
    Game.waitFor(() -> Game.manager().currentSceneIndex == 4 && Game.hero() != null && Game.idle());
    GameManager m = Game.manager();
    Game.run("stage 0 2;");
    Game.waitFor(() -> m.currentSceneIndex == 0 && m.scenes[0].state == 2);
    assertEquals(1, Game.field(Game.field(m.scenes[0], "current"), "result"));
    Game.waitFor(() -> Game.manager() != m && Game.manager() != null, 20000);
    Game.titleMenu();
  }
}
