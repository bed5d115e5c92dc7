package unnamed;

// 剧本脚本指令解释器，逐条执行角色的移动、等待和触发指令
public final class CommandRunner extends AutoBehavior {
	public CommandRunner(GameCanvas canvas) {
		super(canvas);
	}

	public final void chooseMove(GameMain game) {
		while (game.script != null && !game.finished) {
			ObjectList s = game.script;
			Object op = s.items[s.start + s.index];
			s.index = (s.index + 1) % s.items.length;
			if (s.index > s.count - 1) s.index = 0;
			String[] command;
			if ((command = (String[]) op)[0].equals("wait")) {
				int value = Integer.parseInt(command[1]);
				game.dir = 4;
				if (game.autoMode) game.setState((byte) 0);
				game.steps = (byte) value;
				return;
			}
			if (command[0].equals("xmove") || command[0].equals("xmoveto")) {
				int x = Integer.parseInt(command[1]);
				if (command[0].equals("xmoveto")) x -= game.posX;
				game.dir = x > 0 ? (byte) 1 : (byte) 3;
				game.setState((byte) 1);
				if (game.autoMode)
					game.setDir(game.dir);

				game.steps = (byte) Math.abs(x);
				return;
			}
			if (command[0].equals("ymove") || command[0].equals("ymoveto")) {
				int y = Integer.parseInt(command[1]);
				if (command[0].equals("ymoveto")) y -= game.posY;
				game.dir = (y > 0) ? (byte) 2 : 0;
				game.setState((byte) 1);
				if (game.autoMode)
					game.setDir(game.dir);

				game.steps = (byte) Math.abs(y);
				return;
			}
			if (command[0].equals("setx") || command[0].equals("sety")) {
				int val = Integer.parseInt(command[1]);
				if (command[0].equals("setx")) game.setPosition(val, game.posY, game.dir);
				else game.setPosition(game.posX, val, game.dir);

				return;
			}
			if (command[0].equals("trigger")) {
				GameMain.triggerEvent(GameData.getEvent(Integer.parseInt(command[1])), false);
			} else if (command[0].equals("cspeed")) {
				int i = Integer.parseInt(command[1]);
				game.moveSpeed = Constants.moveSpeeds[i];
			} else if (command[0].equals("aspeed")) {
				int i = Integer.parseInt(command[1]);
				game.turnSpeed = Constants.turnSpeeds[i];
			} else if (command[0].equals("turn")) {
				game.setDir((byte) Integer.parseInt(command[1]));
			} else if (command[0].equals("state")) {
				game.setState((byte) Integer.parseInt(command[1]));
			} else if (command[0].equals("auto")) {
				game.autoMode = (byte) Integer.parseInt(command[1]) == 1;
			} else if (command[0].equals("free")) {
				game.free = !command[1].equals("0");
			} else if (command[0].equals("pause")) {
				GameMain.pauseDepth++;
			} else if (command[0].equals("continue")) {
				GameMain.pauseDepth--;
			} else if (command[0].equals("action")) {
				game.playMove(game.dir);
			} else if (command[0].equals("over")) {
				game.dir = game.endState;
				if (game.autoMode)
					game.setState((byte) 0);
				game.finished = true;
			}
		}
	}

	public final boolean canRun(GameMain gameMain, int state) {
		return true;
	}
}
