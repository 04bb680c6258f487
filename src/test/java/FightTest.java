/*
 * Puts one enemy or a boss next to the hero through Phone.enemyBelow and setUp, then taps FIRE or
 * waits. The tests check the damage dealt and taken, the hurt and knockback states, the item a
 * beaten sprite leaves, and the stage that a beaten boss opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Enemies strike the hero and fall to his strikes, leaving items.
public class FightTest {
    /**
     * Returns the slot that holds the sprite, or -1 once GameCanvas has removed it, which these
     * tests take as the sprite being beaten.
     */
    private static int slotOf(final GameCanvas canvas, final Sprite sprite) {
        for (int i = 0; i < canvas.enemies.length; i++) {
            if (canvas.enemies[i] == sprite) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void strikesBeatAnEnemyThatLeavesAnItemTheHeroPicksUp() {
        final GameCanvas canvas = Phone.play();
        final Sprite enemy = Phone.enemyBelow(1);
        final int health = enemy.health;
        Phone.tapUntil(Phone.FIRE, "a hit", () -> enemy.health < health);
        // The short attack hits only on its first frame, so one strike takes exactly heroDamage.
        assertEquals(health - canvas.heroDamage, enemy.health);
        Phone.tapUntil(Phone.FIRE, "the kill", () -> slotOf(canvas, enemy) < 0);
        assertEquals(1, canvas.killCount);
        // The enemy's item went into the first free slot and the enemy's own slot was then
        // cleared, so the last sprite left is that item.
        Sprite found = null;
        for (final Sprite sprite : canvas.enemies) {
            if (sprite != null) {
                found = sprite;
            }
        }
        final Sprite item = found;
        assertEquals(3, item.state);
        // With killCount 0 before this kill, (0 + 1) % 10 is not 0, so the item is a random power,
        // speed or heal item, never a skill.
        assertTrue(item.kind < 3);
        assertEquals(enemy.exp, item.exp);
        final int slot = slotOf(canvas, item);
        // The item lies at heroY + 32, and the hero's pickup point at heroY + 24 reaches its cell
        // once he walks 8 px down.
        Phone.tapUntil(Phone.DOWN, "the pickup", () -> canvas.gold > 0);
        assertEquals(enemy.exp, canvas.gold);
        assertNull(canvas.enemies[slot]);
    }

    @Test
    public void anEnemyNextToTheHeroStrikesAndTheBossKnocksHimBack() {
        final GameCanvas canvas = Phone.play();
        final Sprite enemy = Phone.enemyBelow(1);
        Phone.setUp(() -> enemy.facing = 1);
        // Whatever its facing, the enemy turns up toward the hero (dx 0, dy -16) and strikes once
        // strikeDelay runs out.
        Phone.waitFor("a strike", () -> canvas.hp < 100);
        assertEquals(100 - enemy.attack, canvas.hp);
        assertEquals(6, canvas.actionState);
        assertEquals(0, canvas.attackKind);
        assertEquals("it turns to the hero", 3, canvas.knockbackDirection);
        final int heroY = canvas.heroY;
        Phone.waitFor("the hurt state to end", () -> canvas.actionState == 0);
        // attackKind 0 gives the hurt state without moving the hero.
        assertEquals("no knockback", heroY, canvas.heroY);
        // Next to the hero the boss strikes and returns before its launch step, so it throws no
        // beam here. Its attack of 100 takes hp from 500 to 400.
        final Sprite boss = new Sprite(canvas, 7, canvas.heroX, canvas.heroY + 16, 0, 1500, 100, 300, 0);
        Phone.setUp(() -> {
            canvas.enemies[slotOf(canvas, enemy)] = boss;
            canvas.hp = 500;
        });
        Phone.waitFor("the boss's strike", () -> canvas.hp < 500);
        assertEquals(400, canvas.hp);
        assertEquals(42, canvas.attackKind);
        Phone.waitFor("the knockback to end", () -> canvas.actionState == 0);
        assertTrue("pushed up, away from the boss", canvas.heroY < heroY - 20);
    }

    @Test
    public void aShortAttackEndsInANewGameStartedDuringAKnockback() {
        final GameCanvas canvas = Phone.play();
        final Sprite boss = new Sprite(canvas, 7, canvas.heroX, canvas.heroY + 16, 0, 1500, 100, 300, 0);
        Phone.setUp(() -> {
            Phone.only(boss);
            // A beam on the hero would hold his knockback at its first frame.
            boss.launchDelay = 100;
            canvas.hp = 500;
        });
        Phone.waitFor("the knockback under way", () -> canvas.actionState == 6 && canvas.actionFrame >= 2);
        // The key is pressed while the loop is held, so the pause menu opens from the knockback
        // frame the test waited for.
        Phone.setUp(() -> Phone.press(Phone.LEFT_SOFT));
        Phone.waitFor("the pause menu", () -> Phone.state() == 47);
        Phone.release(Phone.LEFT_SOFT);
        assertTrue("left during the knockback", canvas.actionFrame >= 2);
        Phone.play();
        Phone.tap(Phone.FIRE);
        // The new game's short attack must run back to actionState 0 even though the old game was
        // left in the middle of a knockback.
        Phone.waitFor("the short attack to end", () -> canvas.actionState == 0);
    }

    @Test
    public void aBeatenBossUnlocksItsStageAndStaysBeaten() {
        final GameCanvas canvas = Phone.play();
        Phone.takeExit();
        assertFalse(canvas.stageUnlocked[1]);
        final Sprite boss = Phone.enemyBelow(7);
        Phone.setUp(() -> {
            // Its strike would knock the hero out of reach.
            boss.strikeDelay = 100;
            // Health equal to heroDamage lets one short attack beat the boss.
            boss.health = canvas.heroDamage;
        });
        Phone.tapUntil(Phone.FIRE, "the boss beaten", () -> slotOf(canvas, boss) < 0);
        assertTrue(canvas.stageUnlocked[1]);
        assertFalse(canvas.bossAlive[1]);
        Phone.setUp(() -> {
            // Loading map 1 and spawning again must leave the boss out, since bossAlive[1] is now
            // false.
            canvas.loadMap(1);
            canvas.spawnEnemies();
        });
        for (final Sprite sprite : canvas.enemies) {
            assertTrue(sprite == null || sprite.kind != 7);
        }
    }
}
