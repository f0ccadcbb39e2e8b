// The jumper: runs left or right, jumps and falls back to the ground, and
// stays on the screen. Positions and speeds are in quarter pixels.
public final class Character
{
    static final int WIDTH = 12; // pixels
    static final int HEIGHT = 20;
    static final int RUN_SPEED = 12;
    static final int JUMP_SPEED = 24;
    static final int GRAVITY = 2;

    int x; // centre
    int y; // feet
    int speedX;
    int prevSpeedX; // speedX of the step before
    int speedY;
    boolean onGround;
    private int groundY;
    private int maxX;

    public Character(int screenWidth, int ground)
    {
        maxX = screenWidth - (WIDTH >> 1) << 2;
        groundY = ground << 2;
        x = screenWidth >> 1 << 2;
        y = groundY;
        onGround = true;
    }

    // jump if on the ground; returns whether it jumped
    public final boolean jump()
    {
        if (!onGround) return false;
        speedY = -JUMP_SPEED;
        onGround = false;
        return true;
    }

    // one frame: run in direction dir (-1, 0 or 1) and fall; returns true on landing
    public final boolean step(int dir)
    {
        prevSpeedX = speedX;
        speedX = dir * RUN_SPEED;
        x += speedX;
        int minX = WIDTH >> 1 << 2;
        x = x < minX ? minX : x > maxX ? maxX : x;
        if (onGround) return false;
        speedY += GRAVITY;
        y += speedY;
        if (y < groundY) return false;
        y = groundY;
        speedY = 0;
        onGround = true;
        return true;
    }
}

// vim: et ts=4 sts=4 sw=4
