package app.game;

import javax.microedition.lcdui.Graphics;

public final class EntityPool
{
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

    public final boolean spawn(int mode, int positionX, int positionY, int dirX, int dirY, int width, int height, int speedX, int speedY, boolean followTarget, int lifetime, int playerRef, int elevation, int delay, int spriteIndex, boolean flipX)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i].idle)
            {
                slots[i].configure(mode, positionX, positionY, dirX, dirY, width, flipX, height, speedX, speedY, followTarget, lifetime, playerRef, elevation, delay, spriteIndex, listener, false);
                slots[i].idle = false;
                slots[i].moving = false;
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
