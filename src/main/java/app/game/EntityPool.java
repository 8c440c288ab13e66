/*
 * Keeps a fixed-size pool of Unit objects that share one SpriteSheet and report to one
 * BattleScene, reusing idle slots instead of allocating new units. initialize must run before
 * spawn, which fills the first idle slot. update and render walk every slot each frame. After
 * clear, update and render do nothing and allIdle reports true.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class EntityPool
{
    /**
     * Null until initialize runs and again after clear; while set, every entry is a constructed
     * Unit.
     */
    private Unit[] slots;
    private SpriteSheet owner;
    private BattleScene listener;

    public EntityPool(BattleScene listener)
    {
        this.listener = listener;
    }

    public final void initialize(SpriteSheet sheet, int count)
    {
        slots = null;
        slots = new Unit[count];
        owner = sheet;

        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = new Unit(owner);
        }
    }

    public final void clear()
    {
        slots = null;
        owner = null;
    }

    /**
     * Takes the lowest-index idle unit, so with slot 0 busy and slot 1 idle, slot 1 is used.
     * Returns false and spawns nothing when every slot is busy. initialize must have run first,
     * since slots is not null-checked here.
     */
    public final boolean spawn(int frame, int posX, int posY, int stepX, int stepY, int damage, int type, int moveDelay, int moveInterval, boolean snapToTarget, int nextStepX, int nextStepY, int pathMode, int targetX, int targetY, boolean attacking)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i].idle)
            {
                slots[i].configure(frame, posX, posY, stepX, stepY, damage, attacking, type, moveDelay, moveInterval, snapToTarget, nextStepX, nextStepY, pathMode, targetX, targetY, listener, false);
                slots[i].idle = false;
                slots[i].exploding = false;
                return true;
            }
        }
        return false;
    }

    public final void update()
    {
        if (slots == null || owner == null) return;

        for (int i = 0; i < slots.length; i++)
        {
            slots[i].update();
        }
    }

    public final void render(Graphics g)
    {
        if (slots == null || owner == null) return;

        for (int i = 0; i < slots.length; i++)
        {
            slots[i].draw(g);
        }
    }

    public final boolean allIdle()
    {
        if (slots == null || owner == null) return true;

        for (int i = 0; i < slots.length; i++)
        {
            if (!slots[i].idle) return false;
        }
        return true;
    }
}
