/*
 * Runs a host's scripted command list, one command per loop pass, reading from a cursor that
 * cycles through host.script. Commands that start a timed action (wait, xmove, xmoveto, ymove,
 * ymoveto) or set a coordinate (setx, sety) return at once, leaving host.steps or the position for
 * the host to act on. Every other command takes effect immediately and the loop reads the next
 * one. The loop also ends after "over" sets host.finished, or right away when there is no script.
 * canRun always allows the behavior.
 */
package unnamed;

// 剧本脚本指令解释器，逐条执行角色的移动、等待和触发指令
public final class CommandRunner extends AutoBehavior {
	public CommandRunner(GameCanvas canvas) {
		super(canvas);
	}

	public final void chooseMove(GameMain host) {
		while (host.script != null && !host.finished) {
			ObjectList s = host.script;
			Object op = s.items[s.start + s.index];
			// The cursor wraps at items.length and resets past count - 1, so only the first count
			// entries cycle. With count 3 and index 2, the next index is 3, which resets to 0.
			s.index = (s.index + 1) % s.items.length;
			if (s.index > s.count - 1) s.index = 0;
			String[] command;
			if ((command = (String[]) op)[0].equals("wait")) {
				int value = Integer.parseInt(command[1]);
				// Direction 4 is used only for waiting; it is none of the four movement
				// directions.
				host.dir = 4;
				if (host.autoMode) host.setState((byte) 0);
				host.steps = (byte) value;
				return;
			}
			if (command[0].equals("xmove") || command[0].equals("xmoveto")) {
				int x = Integer.parseInt(command[1]);
				// An absolute target becomes a relative distance. With target 10 and posX 4, x is
				// 6, giving direction 1 and 6 steps; x of 0 gives direction 3 and 0 steps.
				if (command[0].equals("xmoveto")) x -= host.posX;
				host.dir = x > 0 ? (byte) 1 : (byte) 3;
				host.setState((byte) 1);
				if (host.autoMode)
					host.setDir(host.dir);

				// The byte cast wraps distances above 127.
				host.steps = (byte) Math.abs(x);
				return;
			}
			if (command[0].equals("ymove") || command[0].equals("ymoveto")) {
				int y = Integer.parseInt(command[1]);
				if (command[0].equals("ymoveto")) y -= host.posY;
				// A zero or negative distance picks direction 0.
				host.dir = (y > 0) ? (byte) 2 : 0;
				host.setState((byte) 1);
				if (host.autoMode)
					host.setDir(host.dir);

				host.steps = (byte) Math.abs(y);
				return;
			}
			if (command[0].equals("setx") || command[0].equals("sety")) {
				int val = Integer.parseInt(command[1]);
				if (command[0].equals("setx")) host.setPosition(val, host.posY, host.dir);
				else host.setPosition(host.posX, val, host.dir);

				return;
			}
			if (command[0].equals("trigger")) {
				GameMain.triggerEvent(GameData.getEvent(Integer.parseInt(command[1])), false);
			} else if (command[0].equals("cspeed")) {
				int i = Integer.parseInt(command[1]);
				host.moveSpeed = Constants.moveSpeeds[i];
			} else if (command[0].equals("aspeed")) {
				int i = Integer.parseInt(command[1]);
				host.turnSpeed = Constants.turnSpeeds[i];
			} else if (command[0].equals("turn")) {
				host.setDir((byte) Integer.parseInt(command[1]));
			} else if (command[0].equals("state")) {
				host.setState((byte) Integer.parseInt(command[1]));
			} else if (command[0].equals("auto")) {
				// Only the value 1 turns auto mode on.
				host.autoMode = (byte) Integer.parseInt(command[1]) == 1;
			} else if (command[0].equals("free")) {
				host.free = !command[1].equals("0");
			} else if (command[0].equals("pause")) {
				// pause and continue move a shared static counter, so each pause is undone by one
				// continue.
				GameMain.pauseDepth++;
			} else if (command[0].equals("continue")) {
				GameMain.pauseDepth--;
			} else if (command[0].equals("action")) {
				host.playMove(host.dir);
			} else if (command[0].equals("over")) {
				// The host takes its configured end state as its final direction.
				host.dir = host.endState;
				if (host.autoMode)
					host.setState((byte) 0);
				host.finished = true;
			}
		}
	}

	public final boolean canRun(GameMain host, int pauseDepth) {
		return true;
	}
}
