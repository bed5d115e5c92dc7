package unnamed;

/**
 * What moves a map actor. The map calls tick when the actor stands on a tile, tryAutoTurn when
 * its step is blocked, and checkArrival when a step ends. This base keeps walking the steps the
 * actor has left in its direction (4: waits), and asks chooseMove for more when they run out;
 * an actor with this base alone stands where it is.
 */
public class AutoBehavior {
	protected GameCanvas canvas;

	public AutoBehavior(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public boolean onEnter(GameMain host) {
		host.steps = 0;
		host.cooldown = (byte) (ScreenConfig.frameRate / 3);
		host.setState((byte) 0);
		return true;
	}

	/** actors move unless a script pauses the map */
	public boolean canRun(GameMain host, int pauseDepth) {
		return pauseDepth == 0;
	}

	public void tick(GameMain host) {
		if (host.steps > 0) {
			host.steps--;
			if (host.dir < 4) {
				host.setStep((byte) 1);
			}
		} else {
			host.moving = false;
			chooseMove(host);
		}
	}

	public void chooseMove(GameMain host) {
		host.dir = 4;
		host.steps = (byte) ScreenConfig.frameRate;
		host.setState((byte) 0);
	}

	/** blocked by a wall (cellIndex < 0) or by actor cellIndex: this base gives up the steps left */
	public boolean tryAutoTurn(GameMain host, int cellIndex) {
		host.steps = 0;
		host.setState((byte) 0);
		return false;
	}

	public void checkArrival(GameMain host) {
		if (host.steps == 0) {
			host.setState((byte) 0);
		}
	}
}
