/*
 * Alternates a host between idling (direction 4) and walks in a random direction, trimming walks
 * that would end beyond host.distance from the target.
 */
package unnamed;

/**
 * Movement behaviour that alternates between idling and short walks in a random
 * direction, limited to a range around a home point.
 */
public final class RandomPatrol extends AutoBehavior {
    public RandomPatrol(GameCanvas screen) {
        super(screen);
    }

    public final void chooseMove(GameMain host) {
        host.dir = (byte) (host.dir == 4 ? ItemsUtil.random(4) : 4);
        host.moving = true;
        host.steps = (byte) (ItemsUtil.random(4) + 1);
        if (host.dir == 4) {
            // Idle time is double the drawn step count.
            host.steps = (byte) (host.steps << 1);
            host.setState((byte) 0);
        } else {
            host.setDir(host.dir);
            int remaining;
            if (host.dir != 1 && host.dir != 3) {
                remaining = host.dir == 0 ? -1 : 1;
                // Slack after the walk; for example, distance 5, posY 10, targetY 8, dir 2, steps
                // 4 gives 5-|14-8| = -1, so steps becomes 3.
                remaining = host.distance - Math.abs(host.posY + remaining * host.steps - host.targetY);
            } else {
                remaining = host.dir == 1 ? 1 : -1;
                remaining = host.distance - Math.abs(host.posX + remaining * host.steps - host.targetX);
            }

            if (remaining < 0) {
                host.steps = (byte) (host.steps + remaining);
            }

            host.setState((byte) 1);
        }
    }
}
