import javax.microedition.lcdui.Graphics;

/**
 * An enemy (kinds 1-6), the boss (7), a bonus object (8 and 9) or an item that one of them leaves
 * (kinds 0 power, 1 speed, 2 heal, 3 skill). The body is 16x32 at map position x, y, like the
 * hero's, and only its lower 16 px meet walls.
 */
public class Sprite {
    // Source cell of each item kind in skillIconImage as x, y: power and speed use the pickup icons
    // of drawPotionIcon, heal the cell below them and a skill the first skill icon.
    private static final int[][] itemCells = { { 64, 16 }, { 64, 0 }, { 64, 32 }, { 0, 0 } };
    GameCanvas canvas;
    int kind;
    int x;
    int y;
    /**
     * Facing: 0 down, 1 left, 2 right, 3 up, as for the hero and the effects.
     */
    int facing;
    int health;
    int attack;
    /**
     * Reward. A beaten enemy's item carries it, and picking the item up adds it to gold.
     */
    int exp;
    int slotIndex;
    /**
     * 0 walking, 1 striking, 2 dying, 3 item, 15 beaten (GameCanvas then removes the sprite).
     */
    int state;
    int stateTicks;
    int strikeDelay;
    int launchDelay;
    int hitDelay;

    public Sprite(final GameCanvas canvas, final int kind, final int x, final int y, final int facing, final int health, final int attack, final int exp, final int slotIndex) {
        this.canvas = canvas;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.facing = facing;
        this.health = health;
        this.attack = attack;
        this.exp = exp;
        this.slotIndex = slotIndex;
    }

    // Whether a point dx, dy from a body lies ahead of it in the facing, within reach and less
    // than width to either side.
    private static boolean inLine(final int dx, final int dy, final int facing, final int width, final int reach) {
        final int ahead = facing == 0 ? dy : facing == 3 ? -dy : facing == 1 ? -dx : dx;
        final int aside = facing == 0 || facing == 3 ? dx : dy;
        return ahead >= 0 && ahead <= reach && Math.abs(aside) < width;
    }

    // One tick, with the hero's map position.
    public void update(final int heroX, final int heroY) {
        if (this.state == 3) {
            // An item is picked up once the middle of the hero's lower half stands on its 16x16
            // cell, as for the stage portals.
            if (this.canvas.contains(heroX + 8, heroY + 24, this.x, this.y, 16, 16)) {
                this.canvas.pickUpItem(this.slotIndex);
            }
            return;
        }
        if (this.state == 2) {
            // The dead image shows for 4 ticks.
            if (++this.stateTicks > 3) {
                this.state = 15;
                this.leaveItem();
            }
            return;
        }
        this.takeHits(this.x - heroX, this.y - heroY);
        if (this.state == 2 || this.kind > 7) {
            // A dying sprite and bonus objects stand still and strike nothing.
            return;
        }
        if (this.state == 1 && ++this.stateTicks > 1) {
            this.state = 0;
        }
        if (this.strikeDelay > 0) {
            --this.strikeDelay;
        }
        if (this.launchDelay > 0) {
            --this.launchDelay;
        }
        if (!this.canvas.isOnScreen(this.x, this.y)) {
            return;
        }
        final int dx = heroX - this.x;
        final int dy = heroY - this.y;
        // It faces the hero along the longer distance, which is also where its strike pushes him.
        this.facing = Math.abs(dx) > Math.abs(dy) ? dx < 0 ? 1 : 2 : dy < 0 ? 3 : 0;
        if (Math.abs(dx) < 20 && Math.abs(dy) < 8 || Math.abs(dx) < 8 && Math.abs(dy) < 20) {
            // Next to the hero, in line with him, it strikes every 10 ticks. The hurt state starts
            // as in updateEffects, and the boss's strike gives the long knockback.
            if (this.strikeDelay == 0) {
                this.strikeDelay = 10;
                this.state = 1;
                this.stateTicks = 0;
                this.canvas.hp -= this.attack;
                if (this.canvas.actionState == 0 || this.canvas.actionState == 5) {
                    this.canvas.actionState = 6;
                    this.canvas.knockbackDirection = this.facing;
                    this.canvas.actionFrame = 0;
                    this.canvas.attackKind = this.kind == 7 ? 42 : 0;
                }
            }
            return;
        }
        // Walks 3 px a tick toward the hero, stopped by walls.
        if (this.canvas.canMove(this.x, this.y, this.facing, 3)) {
            this.x += this.facing == 1 ? -3 : this.facing == 2 ? 3 : 0;
            this.y += this.facing == 3 ? -3 : this.facing == 0 ? 3 : 0;
        }
        // Kinds 3 to 7 launch an effect every 15 ticks while the hero is in line within 96 px.
        if (this.kind > 2 && this.launchDelay == 0 && inLine(dx, dy, this.facing, this.kind == 7 ? 64 : 8, 96)) {
            this.launchDelay = 15;
            this.launch();
        }
    }

    // Takes the hero's short attack and the skill that plays. dx and dy are from the hero.
    private void takeHits(final int dx, final int dy) {
        final int heroFacing = (GameCanvas.heroFrame - 1) / 3;
        int damage = 0;
        if (this.hitDelay > 0) {
            --this.hitDelay;
        }
        if (this.canvas.actionState == 5 && this.canvas.actionFrame == 0 && inLine(dx, dy, heroFacing, 16, 24)) {
            // The short attack hits on the tick it starts.
            damage = this.canvas.heroDamage;
        }
        else if (this.hitDelay == 0
                && (this.canvas.actionState == 1 && inLine(dx, dy, heroFacing, 16, 96) || (this.canvas.actionState == 3 || this.canvas.actionState == 7) && Math.abs(dx) < 48 && Math.abs(dy) < 48 || this.canvas.actionState == 9 && this.canvas.isOnScreen(this.x, this.y))) {
            // The sword reaches 96 px ahead, the whirl and the burst 48 px around, the lightning
            // the whole screen. Each hits a sprite at most once every 4 ticks.
            damage = this.canvas.attackPower * this.canvas.heroDamage;
            this.hitDelay = 4;
        }
        if (damage > 0) {
            this.health -= damage;
            if (this.health <= 0) {
                this.state = 2;
                this.stateTicks = 0;
            }
        }
    }

    // Puts a new effect {x, y, direction, speed, type, age} into the first free entry: a
    // projectile for kinds 3 and 4, fire for 5, fire that settles for 6 and the boss's beam.
    private void launch() {
        final int[][] effects = this.canvas.effects;
        final int type = this.kind < 5 ? 0 : this.kind - 4;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                // The beam is 144 px wide and centred on the boss.
                effects[i] = new int[] { type == 3 ? this.x - 64 : this.x, this.y, this.facing, 0, type, 0 };
                return;
            }
        }
    }

    // Leaves an item at the feet in the first free slot, carrying the reward.
    private void leaveItem() {
        if (this.kind == 7) {
            this.canvas.stageUnlocked[GameCanvas.currentMap] = true;
            this.canvas.bossAlive[GameCanvas.currentMap] = false;
        }
        else if (this.kind == 8) {
            this.canvas.bonusAlive[GameCanvas.currentMap] = false;
        }
        for (int i = 0; i < this.canvas.enemies.length; i++) {
            if (this.canvas.enemies[i] == null) {
                // killCount counts this kill once GameCanvas removes the sprite, so every tenth
                // kill leaves a skill.
                final Sprite item = new Sprite(this.canvas, (this.canvas.killCount + 1) % 10 == 0 ? 3 : GameCanvas.randomBelow(3), this.x, this.y + 16, 0, 0, 0, this.exp, i);
                item.state = 3;
                this.canvas.enemies[i] = item;
                return;
            }
        }
    }

    public void draw(final Graphics graphics) {
        if (this.state == 3) {
            this.canvas.drawClipped(graphics, GameCanvas.skillIconImage, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, itemCells[this.kind][0], itemCells[this.kind][1], 16, 16, 20);
            return;
        }
        this.canvas.drawStrip(graphics, this.state == 2 ? GameCanvas.enemyDeadImage : this.state == 1 ? GameCanvas.enemyAttackImage : GameCanvas.enemyImage, this.x, this.y, this.facing);
    }
}
