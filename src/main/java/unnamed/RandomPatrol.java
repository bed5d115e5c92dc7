package unnamed;

/**
 * Movement behaviour that alternates between idling and short walks in a random
 * direction, limited to a range around a home point.
 */
public final class RandomPatrol extends AutoBehavior {
    public RandomPatrol(GameCanvas screen) {
        super(screen);
    }

    public final void chooseMove(GameMain object) {
        object.dir = (byte) (object.dir == 4 ? ItemsUtil.random(4) : 4);
        object.moving = true;
        object.steps = (byte) (ItemsUtil.random(4) + 1);
        if (object.dir == 4) {
            object.steps = (byte) (object.steps << 1);
            object.setState((byte) 0);
        } else {
            object.setDir(object.dir);
            int remaining;
            if (object.dir != 1 && object.dir != 3) {
                remaining = object.dir == 0 ? -1 : 1;
                remaining = object.distance - Math.abs(object.posY + remaining * object.steps - object.targetY);
            } else {
                remaining = object.dir == 1 ? 1 : -1;
                remaining = object.distance - Math.abs(object.posX + remaining * object.steps - object.targetX);
            }

            if (remaining < 0) {
                object.steps = (byte) (object.steps + remaining);
            }

            object.setState((byte) 1);
        }
    }
}
