/*
 * Starts the game, begins a new story and checks the state the first map opens in: scene 1, the
 * hero named at (4,6), a party of one, 100 money, 3 of item 1, sprite 3 on the map and the camera
 * on the hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * [data] The start: loading, logos, title, and a new story on the first map.
 */
public class StartTest {
  @Test
  public void newStoryReachesTheFirstMapWithTheHero() throws Exception {
    Game.start();
    Game.newGame();
    GameManager m = Game.manager();
    MapObject hero = Game.hero();
    assertEquals(1, m.worldScene.sceneId);
    assertEquals(4, hero.cellX);
    assertEquals(6, hero.cellY);
    assertEquals("阿明", hero.name);
    assertEquals(1, m.party.size());
    assertEquals(100, m.money);
    assertTrue(ResourceRegistry.hasItemCount(1, 3));
    // the map's characters are there and the camera follows the hero
    assertNotNull(m.worldScene.findSpriteById(3));
    assertEquals(m.worldScene.focusSprite, hero);
  }
}
