public final class Walker {

	private int distanceLimit = 5;
	private int dx = 0;
	private int dy = 0;
	public int[] xPos = {0};
	public int[] yPos = {0};
	public int baseIndex;
	public boolean active = false;
	private boolean arrived = false;
	public byte direction;
	public byte speed = 20;
	public byte power = 5;
	private byte kind = 0;
	private GameState owner;

	public Walker(GameState gameState, int baseIndex, byte kind) {
		this.baseIndex = baseIndex;
		this.owner = gameState;
		this.kind = kind;
	}

	/**
	 * Each call sets this frame's velocity and applyVelocity adds it; the step limit grows by 1
	 * per call, so movement speeds up. The call after arrival resets the walker, tops up hp (kind
	 * 0) or mana (kind 1, by power percent of the max) unless player.actionState is 7, and deactivates
	 * it.
	 */
	public final void moveTowards(int x, int y) {
		if (arrived) {
			dx = 0;
			dy = 0;
			distanceLimit = 5;
			speed = 20;
			arrived = false;
			// index 0 holds the maximum, index 1 the current value
			if (owner.player.actionState != GameState.DEATH) {
				if (kind == 0) {
					owner.player.hp[1] =
							((owner.player.hp[1] +
							power) >
							owner.player.hp[0] ?
							owner.player.hp[0] :
							(owner.player.hp[1] + power));
				} else if (kind == 1) {
					int mpAmount = ((power *
							owner.player.mp[0]) / 100);
					owner.player.mp[1] =
							((owner.player.mp[1] + mpAmount) >
							owner.player.mp[0] ? owner.player.mp[
							0] : (owner.player.mp[
							1] + mpAmount));
				}
			}
			active = false;
			return;
		}

		distanceLimit++;

		int absDeltaX = Math.abs(x - xPos[0]);
		int absDeltaY = Math.abs(y - yPos[0]);


		if ((absDeltaX == 0) && (absDeltaY == 0)) {
			dx = 0;
			dy = 0;
			distanceLimit = 5;
			arrived = false;
			active = false;
			return;
		} else if (absDeltaX == 0) {
			dx = 0;

			int step = Math.min(distanceLimit, absDeltaY);
			if (absDeltaY <= distanceLimit) {
				arrived = true;
			}

			if (y < yPos[0]) {
				dy = -step;
			} else {
				dy = step;
			}
			return;
		} else if (absDeltaY == 0) {
			int step = Math.min(distanceLimit, absDeltaX);
			if (absDeltaX <= distanceLimit) {
				arrived = true;
			}


			if (x < xPos[0]) {
				dx = -step;
			} else {
				dx = step;
			}

			dy = 0;
			return;
		} else {
			// Both deltas are non-zero here, so distance is at least 1 and the divisions below
			// cannot divide by zero.
			long distanceSq = absDeltaX * absDeltaX +
					absDeltaY * absDeltaY;
			// integer square root of distanceSq
			long root = 0, bit = 0x4000000000000000L;
			while (bit > 0) {
				if (distanceSq >= root + bit) {
					distanceSq -= root + bit;
					root = (root >> 1) + bit;
				} else {
					root >>= 1;
				}
				bit >>= 2;
			}
			int distance = (int) root;

			if (distance <= distanceLimit) {
				dx = absDeltaX;
				dy = absDeltaY;
				arrived = true;
			} else {
				// Scales the step to the limit along the line, e.g. limit 6 and deltas 6,8
				// (distance 10): the step is 3,4.
				dx = (distanceLimit * absDeltaX) / distance;
				dy = (distanceLimit * absDeltaY) / distance;
			}

			if (x < xPos[0]) {
				dx = -dx;
			}
			if (y < yPos[0]) {
				dy = -dy;
			}
		}
	}

	public final void stepDirection() {
		int deltaX = 0;
		int deltaY = 0;

		// Diagonal steps use two thirds of speed on each axis, e.g. speed 20 gives 13.
		int diagonal = ((speed << 1) / 3);

		// directions 0..8 form a 3x3 grid read row by row, 4 is the centre
		switch (direction) {
			case 7: {
				deltaX = 0;
				deltaY = speed;
				break;
			}
			case 6: {
				deltaX = -diagonal;
				deltaY = diagonal;
				break;
			}
			case 8: {
				deltaX = diagonal;
				deltaY = diagonal;
				break;
			}
			case 3: {
				deltaX = -speed;
				deltaY = 0;
				break;
			}
			case 5: {
				deltaX = speed;
				deltaY = 0;
				break;
			}
			case 1: {
				deltaX = 0;
				deltaY = -speed;
				break;
			}
			case 0: {
				deltaX = -diagonal;
				deltaY = -diagonal;
				break;
			}
			case 2: {
				deltaX = diagonal;
				deltaY = -diagonal;
				break;
			}
			case 4: {
				deltaX = 0;
				deltaY = 0;
				break;
			}
		}

		xPos[0] += deltaX;
		yPos[0] += deltaY;
	}

	public final void applyVelocity() {
		xPos[0] += dx;
		yPos[0] += dy;
	}

	public final void paint(GameState owner, int offsetX, int offsetY ) {
		if (active) {
			for (int i = 0; i < xPos.length; ++i) {
				// The frame shown cycles with the global frame counter modulo that sprite's frame
				// count.
				owner.drawSprite(owner.graphics, baseIndex + i,
						owner.frameCounter % owner.spriteTable.frames[baseIndex + i].length,
						xPos[i] + offsetX, yPos[i] + offsetY);
			}
		}
	}

	public final boolean isActive() {
		return active;
	}
}
