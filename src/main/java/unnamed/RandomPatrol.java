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
        object.direction = (byte) (object.direction == 4 ? ItemsUtil.randomInt(4) : 4);
        object.moving = true;
        object.steps = (byte) (ItemsUtil.randomInt(4) + 1);
        if (object.direction == 4) {
            object.steps = (byte) (object.steps << 1);
            object.setState((byte) 0);
        } else {
            object.setFacing(object.direction);
            int remaining;
            if (object.direction != 1 && object.direction != 3) {
                remaining = object.direction == 0 ? -1 : 1;
                remaining = object.distance - Math.abs(object.posX + remaining * object.steps - object.targetX);
            } else {
                remaining = object.direction == 1 ? 1 : -1;
                remaining = object.distance - Math.abs(object.posY + remaining * object.steps - object.targetY);
            }

            if (remaining < 0) {
                object.steps = (byte) (object.steps + remaining);
            }

            object.setState((byte) 1);
        }
    }
}
