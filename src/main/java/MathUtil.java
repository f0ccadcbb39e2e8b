// Integer math for the scene: square roots and angles in whole degrees.
public final class MathUtil
{
    // the largest r with r * r <= n
    public static int sqrt(int n)
    {
        return (int) Math.sqrt(n);
    }

    // the angle in degrees (0 - 180) whose cosine is c / 256
    public static int lookupAngle(int c)
    {
        int angle = 0;
        // step on while the cosine half a degree further is still above c
        while (angle < 180 && 256 * Math.cos((angle + 0.5) * Math.PI / 180) > c) angle++;
        return angle;
    }
}

// vim: et ts=4 sts=4 sw=4
