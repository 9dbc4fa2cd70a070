/*
 * Plays whole battles through the real game as a player would. The helpers wait for the command
 * menu of scene 3, choose entries with key presses, and read the closing dialogs until the map,
 * scene 4, returns. All tests share one game started once, so they run in name order, each one
 * starting from where the one before left the party. The last one loses and ends the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * [battle] Fights from the map through BattleScreen and the fighters' rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
  @BeforeClass
  public static void newGame() throws Exception {
    Game.start();
    Game.newGame();
  }

  private static Fighter hero() throws Exception {
    return (Fighter) Game.manager().party.elementAt(0);
  }

  /** Waits until the command menu asks the player, or the battle is over. */
  private static boolean playerTurn() throws Exception {
    GameManager m = Game.manager();
    // It is the player's turn once the dialog is idle and BattleScreen's private activeFighter is
    // set. Leaving scene 3 also ends the wait, and the return value tells which happened.
    Game.waitFor(() -> m.currentSceneIndex != 3 || (m.dialogBox.isIdle() && Game.field(m.scenes[3], "activeFighter") != null));
    return m.currentSceneIndex == 3;
  }

  /** Plays the battle with the command menu's first entries (attack the first target). */
  private static void attackToTheEnd() throws Exception {
    GameManager m = Game.manager();
    while (playerTurn()) {
      // Moves the cursor to the first command, attack, before choosing.
      while (((Menu) Game.field(m.scenes[3], "commandMenu")).cursor != 0) {
        Game.press(Canvas.DOWN);
      }
      // The first FIRE picks attack and the second picks the first target.
      Game.press(Canvas.FIRE);
      Game.press(Canvas.FIRE);
      // Waits until the turn is used up or the battle is over, so the next loop does not press
      // into the same turn.
      Game.waitFor(() -> m.currentSceneIndex != 3 || Game.field(m.scenes[3], "activeFighter") == null);
    }
  }

  /** Reads the messages after a battle until the map is back. */
  private static void readToTheMap() throws Exception {
    GameManager m = Game.manager();
    Game.waitFor(() -> {
      if (!m.dialogBox.isIdle()) {
        // Each pass reads one dialog's pages; the longer 30-second limit allows several messages
        // in a row.
        Game.readDialog();
      }
      return m.currentSceneIndex == 4 && Game.idle();
    }, 30000);
  }

  @Test
  public void a_encounterWonFromTheCommandMenu() throws Exception {
    GameManager m = Game.manager();
    Game.run("scene 2 7 10 0;");
    Game.waitFor(() -> m.worldScene.sceneId == 2);
    Game.settle();
    // Attack 500 ends each fight with one hit per monster, and the old base is restored at the
    // end.
    int attack = hero().getStat(6, 0);
    hero().setStat(6, 0, 500, true);
    int money = m.money;
    // monsters here may flee on their own turns and give nothing: then meet the next ones
    do {
      // one more step counts the encounter down below zero
      m.worldScene.spawnTimer = 0;
      // A step away and back counts the encounter down; the check in between shows that the first
      // step did not start a fight yet.
      Game.press(Canvas.DOWN);
      Game.settle();
      assertEquals(4, m.currentSceneIndex);
      Game.press(Canvas.UP);
      Game.waitFor(() -> m.currentSceneIndex == 3);
      assertEquals(1, m.mapId);
      attackToTheEnd();
      readToTheMap();
    } while (m.money == money);
    assertEquals(1, m.selectedSlot);
    assertTrue(m.money > money);
    // Either the experience rose, or the hero levelled up and carried the rest over.
    assertTrue(hero().getStat(1, 0) > 0 || hero().getStat(0, 0) > 1);
    assertEquals(2, m.worldScene.sceneId);
    hero().setStat(6, 0, attack, true);
  }

  @Test
  public void b_spellCostsTheSecondPairAndDamages() throws Exception {
    GameManager m = Game.manager();
    Fighter hero = hero();
    Game.run("state -1 -1;fight 2 1 3 1 11;");
    Game.waitFor(() -> m.currentSceneIndex == 3);
    assertTrue(playerTurn());
    int mp = hero.getStat(5, 0);
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE); // magic
    Game.press(Canvas.FIRE); // fireball
    Game.press(Canvas.FIRE); // the slime
    // The cost comes off when the spell lands on the action's eighth tick. The end of the battle
    // also ends the wait, so the assertion reports a failure instead of timing out.
    Game.waitFor(() -> hero.getStat(5, 0) < mp || m.currentSceneIndex != 3);
    // Matches update: the spell's look[2] comes off stat 5's current value.
    assertEquals(mp - ResourceRegistry.getItem(20).look[2], hero.getStat(5, 0));
    attackToTheEnd();
    readToTheMap();
  }

  @Test
  public void c_fleeingWorksOnlyWhereTheFightAllowsIt() throws Exception {
    GameManager m = Game.manager();
    Game.run("state -1 -1;fight 2 1 3 1 11;");
    Game.waitFor(() -> m.currentSceneIndex == 3);
    assertTrue(playerTurn());
    Game.press(Canvas.UP); // the cursor wraps to flee
    Game.press(Canvas.FIRE);
    Game.waitFor(() -> !m.dialogBox.isIdle());
    // On this map the flee is refused, and the battle is then fought to its end.
    assertEquals("逃跑失败", Game.field(m.dialogBox, "text"));
    attackToTheEnd();
    readToTheMap();

    // on map 1 a monster may flee on its own turn first: then fight again
    do {
      readToTheMap();
      Game.run("state -1 -1;fight 1 1 3 1 13;");
      Game.waitFor(() -> m.currentSceneIndex == 3);
    } while (!playerTurn());
    // Flee is chosen the same way; here it works, and the map returns without more turns.
    Game.press(Canvas.UP);
    Game.press(Canvas.FIRE);
    readToTheMap();
    assertEquals(0, m.selectedSlot);
    // the hero who fled stands when the next fight starts
    Game.run("state -1 -1;fight 2 1 3 1 11;");
    Game.waitFor(() -> m.currentSceneIndex == 3);
    // setActive at the new fight puts the hero who fled back to frame 0.
    assertEquals(0, hero().fightState);
    attackToTheEnd();
    readToTheMap();
  }

  @Test
  public void d_damageHealingAndItemRules() throws Exception {
    Fighter hero = hero();
    // Built with ally true, the slime stands on the monsters' side, so a beating leaves it escaped
    // rather than dead.
    Fighter slime = new Fighter(11, true);
    hero.setStat(3, 0, 10, true);
    // an attack takes attack less half the defence, at least 1
    slime.applyAction(1, 10, 0, 0);
    // Attack 10 takes 10 less half the slime's defence from its 20.
    assertEquals(20 - (10 - slime.getStat(7, 3) / 2), slime.getStat(3, 0));
    slime.applyAction(1, 0, 0, 0);
    // The check implies half the defence is 1: the first hit took 9, and attack 0 still takes the
    // minimum 1, which leaves 10.
    assertEquals(20 - 9 - 1, slime.getStat(3, 0));
    // healing is capped at the maximum, and a spell of kind 24 hurts
    hero.applyAction(2, 0, 0, 21);
    assertEquals(30, hero.getStat(3, 0));
    // Magic 1000 adds 500 through the half-magic term, far over the maximum, so the clamp decides
    // the result.
    hero.applyAction(2, 0, 1000, 21);
    assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
    slime.applyAction(2, 0, 8, 20);
    // Spell 20 hurts, and with magic 8 it brings the slime to 0.
    assertTrue(slime.escaped);
    assertFalse(slime.dead);
  }

  @Test
  public void e_aLevelUpCarriesTheRestOfTheExperience() throws Exception {
    Fighter hero = hero();
    int level = hero.getStat(0, 0);
    int maxFirst = hero.getStat(2, 0);
    // need is used as the experience still missing for the next level, and the hero is set one
    // point short of it.
    int need = GraphicsUtil.computeStat(hero);
    GameManager m = Game.manager();
    int money = m.money;
    Game.run("state -1 -1;fight 2 1 3 1 12;");
    Game.waitFor(() -> m.currentSceneIndex == 3);
    hero.setStat(1, 0, hero.getStat(1, 0) + need - 1, true);
    hero.setStat(6, 0, 500, true);
    // a party member's flag doubles the money of a won battle
    hero.stats[51] = 1;
    attackToTheEnd();
    readToTheMap();
    hero.stats[51] = 0;
    // The battle's money, 20 here, is doubled because stats[51] is above 0.
    assertEquals(money + 2 * 20, m.money);
    assertEquals(level + 1, hero.getStat(0, 0));
    // The level-up adds classStats column 0 to stat 2's base, and the test expects attack's total
    // to become that maximum / 10 + 1.
    assertEquals(maxFirst + Tables.classStats[hero.classId][0], hero.getStat(2, 0));
    assertEquals(hero.getStat(2, 0) / 10 + 1, hero.getStat(6, 0));
    // the bat gives 8 points, one was missing
    assertEquals(8 - 1, hero.getStat(1, 0));
  }

  @Test
  public void f_aLostBattleEndsTheGameAndReturnsToTheTitle() throws Exception {
    GameManager m = Game.manager();
    // With attack and defence at 0, the hero loses the fight.
    Game.run("state 1 0;");
    Game.settle();
    hero().setStat(6, 0, 0, true);
    hero().setStat(7, 0, 0, true);
    Game.run("fight 2 1 3 1 13;");
    Game.waitFor(() -> m.currentSceneIndex == 3);
    attackToTheEnd();
    Game.waitFor(() -> {
      if (!m.dialogBox.isIdle()) {
        Game.readDialog();
      }
      // Scene 0 in state 2 is the screen after the loss, and its result 0 marks the game as not
      // cleared.
      return m.currentSceneIndex == 0 && m.scenes[0].state == 2;
    }, 30000);
    assertEquals(0, m.selectedSlot);
    assertTrue(hero().dead);
    assertEquals("game over, not cleared", 0, Game.field(Game.field(m.scenes[0], "current"), "result"));
    // The game then restarts with a new manager on the same record stores, and after the title
    // menu the party is empty.
    Game.waitFor(() -> Game.manager() != m && Game.manager() != null && Game.manager().currentSceneIndex == 0, 30000);
    Game.titleMenu();
    assertTrue(Game.manager().party.isEmpty());
  }
}
