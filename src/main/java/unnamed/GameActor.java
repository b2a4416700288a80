/*
 * A positioned sprite built on Animation whose label, step size and sprite sheet come from static
 * tables indexed by spriteId. Directions are 0 up, 1 down, 2 left and 3 right, as the movement
 * methods show. Position changes by moveStep with wrap at the map edges (moveByStep), by stepSize
 * (moveByDirection), or as a planned walk split into steps over repeated calls (moveTo). The play
 * methods choose an action on the sheet and advance its frame through the frameTimer and
 * frameDelay counters. The collision helpers test a box centred in this actor's frame against the
 * other actor's whole frame through ImageLoader.intersects.
 */
package unnamed;

import in.GameMidlet;

public class GameActor extends Animation {

	/**
	 * CropEvent.removeExpired deletes sprites whose typeCode is 12.
	 */
	byte typeCode;
	byte direction;
	int tickCounter;
	int baseIndex;
	int stepCount;
	int stepSize;
	public int boundsX;
	public int boundsY;
	public int priority;
	int moveStep;
	int attackPower;
	int health;
	int moveDirection;
	public int speedLevel = 2;
	int cooldown;
	int duration;
	long startTime;
	long endTime;
	boolean active;
	boolean enabled 	= false;
	boolean selected;
	int repeatCount = 0;
	int priorityLevel = 0;
	boolean moved;
	boolean mirrored;
	boolean visible;
	/**
	 * width and height size the box centred in the frame that collidesWithActor tests. hitWidth
	 * and hitHeight size the zone around boundsX and boundsY used by collidesWithZone and
	 * isOutOfRange.
	 */
	public int width = 80;									/* 宽度*/
	public int height = 80;									/*高度*/
	public int hitWidth = 120;
	public int hitHeight = 120;
	int lastDirection;
	int lastDistance;
	int remainingSteps = 0;
	int lastStep = 0;
	boolean arrived = false;
	boolean locked;
	String label;
	String tooltip;
	


	/**
	 * labels, speeds, sheetNames and imageNames must be loaded and cover spriteId before any
	 * actor is built.
	 */
	public GameActor(int id) {
		super(id);
		this.initDefaults();
	}

	static String[] sheetNames;
	static String[] imageNames;
	static String[] labels;
	static byte[] widths;
	static byte[] speeds;

	/**
	 * Reads the tables, then loads the sheet. Methods that read sheet.frameWidth or sheet.actions
	 * need this load to have run.
	 */
	void initDefaults() {
		this.label = labels[this.spriteId];
		this.stepSize = speeds[this.spriteId];
		this.moveStep = 1;
		this.visible = true;
		this.loadSheet();
	}

	public void resetSpeed() {
		this.stepSize = speeds[this.spriteId];
	}

	void loadSheet() {
		this.load(sheetNames[this.spriteId], imageNames[this.spriteId], null);
	}

	boolean overlapsRect(int x, int y, int w, int h) {
		return ImageLoader.intersects(this.posX, this.posY, sheet.frameWidth, sheet.frameHeight, x, y, w, h);
	}

	// Moves one unit in the given direction, wrapping around the map edges.
	void moveByStep(int dir) {
		this.moved = true;
		switch (dir) {
			case 0 :
				this.posY -= this.moveStep;
				// Example: with moveStep 1 and posY 0, one step up gives -1, so posY jumps to
				// mapHeight. Overshooting the far edge jumps back to 0.
				if (this.posY < 0) {
					this.posY = GameMidlet.canvas.backLayer.mapHeight;
				}
				break;
			case 1 :
				this.posY += this.moveStep;
				if (this.posY > GameMidlet.canvas.backLayer.mapHeight) {
					this.posY = 0;
				}
				break;
			case 2 :
				this.posX -= this.moveStep;
				if (this.posX < 0) {
					this.posX = GameMidlet.canvas.backLayer.mapWidth;
				}
				break;
			case 3 :
				this.posX += this.moveStep;
				if (this.posX > GameMidlet.canvas.backLayer.mapWidth) {
					this.posX = 0;
				}
		}
	}

	/**
	 * Uses stepSize and does no wrapping. A dir outside 0 to 3 only sets moved.
	 */
	void moveByDirection(int dir) {
		this.moved = true;
		switch (dir) {
			case 0 :
				this.posY -= this.stepSize;
				break;
			case 1 :
				this.posY += this.stepSize;
				break;
			case 2 :
				this.posX -= this.stepSize;
				break;
			case 3 :
				this.posX += this.stepSize;
			default :
		}
	}

	/**
	 * The frame advances once every frameDelay+1 calls. Example: frameDelay 2 with 3 frames shows
	 * each frame for 3 calls, then goes back to 0. frameTimer is also used by the other play
	 * methods, so calling more than one per tick speeds them all up.
	 */
	void playAction(int action) {
		this.cropAction = (byte) action;
		short frameCount = 0;
		try {
			frameCount = sheet.actions[this.cropAction].frameCount;
			if (cropFrame > frameCount - 1) {
				cropFrame = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("sprID=" + this.spriteId);
			System.out.println("crop_Action=" + cropAction);
			System.out.println("crop_Frame=" + cropFrame);
			System.out.println("currentDir=" + this.direction);
		}

		if (frameCount > 1) {
			if (frameTimer < frameDelay) {
				++frameTimer;
			} else {
				frameTimer = 0;
				if (cropFrame == frameCount - 1) {
					cropFrame = 0;
				} else {
					cropFrame++;
				}
			}
		} else {
			cropFrame = 0;
		}

	}

	/**
	 * Same stepping as playAction, but on the alternate action and frame pair.
	 */
	void playActionAlt(int action) {
		this.altAction = (byte) action;
		short frameCount = 0;

		try {
			frameCount = sheet.actions[this.altAction].frameCount;
			if (altFrame > frameCount - 1) {
				altFrame = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("sprID=" + this.spriteId);
			System.out.println("crop_Action=" + altAction);
			System.out.println("crop_Frame=" + altFrame);
			System.out.println("currentDir=" + this.direction);
		}

		if (frameCount > 1) {
			if (frameTimer < frameDelay) {
				++frameTimer;
			} else {
				frameTimer = 0;
				if (altFrame == frameCount - 1) {
					altFrame = 0;
				} else {
					altFrame++;
				}
			}
		} else {
			altFrame = 0;
		}

	}

	/**
	 * Picks attack actions 4 to 7; mirrored swaps each up/down and left/right pair. A dir outside
	 * 0 to 3 keeps the previous action.
	 */
	void playAttackAnim(int dir) {
		switch (dir) {
			case 0 :
				if (this.mirrored) {
					this.currentAction = 5;
				} else {
					this.currentAction = 4;
				}
				break;
			case 1 :
				if (this.mirrored) {
					this.currentAction = 4;
				} else {
					this.currentAction = 5;
				}
				break;
			case 2 :
				if (this.mirrored) {
					this.currentAction = 7;
				} else {
					this.currentAction = 6;
				}
				break;
			case 3 :
				if (this.mirrored) {
					this.currentAction = 6;
				} else {
					this.currentAction = 7;
				}
		}

		short frameCount = 0;

		try {
			frameCount = sheet.actions[this.currentAction].frameCount;
			if (currentFrame > frameCount - 1) {
				currentFrame = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("sprID=" + this.spriteId);
			System.out.println("currentAction=" + currentAction);
			System.out.println("currentFrame=" + currentFrame);
			System.out.println("currentDir=" + this.direction);
		}

		if (frameCount > 1) {
			if (frameTimer < frameDelay) {
				++frameTimer;
			} else {
				frameTimer = 0;
				if (currentFrame == frameCount - 1) {
					currentFrame = 0;
				} else {
					currentFrame++;
				}
			}
		} else {
			currentFrame = 0;
		}

	}

	/**
	 * Picks walk actions 0 to 3, with mirrored swapping each pair. Case 3 falls into the break of
	 * case 4, so it has no other effect. Dir 5 always uses action 2, and dir 4 or an unknown dir
	 * keeps the current action.
	 */
	void playWalkAnim(int dir) {
		switch (dir) {
			case 0 :
				if (this.mirrored) {
					this.currentAction = 1;
				} else {
					this.currentAction = 0;
				}
				break;
			case 1 :
				if (this.mirrored) {
					this.currentAction = 0;
				} else {
					this.currentAction = 1;
				}
				break;
			case 2 :
				if (this.mirrored) {
					this.currentAction = 3;
				} else {
					this.currentAction = 2;
				}
				break;
			case 3 :
				if (this.mirrored) {
					this.currentAction = 2;
				} else {
					this.currentAction = 3;
				}
			case 4 :
			default :
				break;
			case 5 :
				this.currentAction = 2;
		}

		short frameCount = 0;

		try {
			frameCount = sheet.actions[this.currentAction].frameCount;
			if (currentFrame > frameCount - 1) {
				currentFrame = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("sprID=" + this.spriteId);
			System.out.println("currentAction=" + currentAction);
			System.out.println("currentFrame=" + currentFrame);
			System.out.println("currentDir=" + this.direction);
		}

		if (frameCount > 1) {
			if (frameTimer < frameDelay) {
				++frameTimer;
			} else {
				frameTimer = 0;
				if (currentFrame < frameCount - 1) {
					currentFrame++;
				} else {
					currentFrame = 0;
				}
			}
		} else {
			currentFrame = 0;
		}

	}

	void playNamedAction(int action) {
		this.currentAction = (byte) action;
		short frameCount = 0;

		try {
			frameCount = sheet.actions[this.currentAction].frameCount;
			if (currentFrame > frameCount - 1) {
				currentFrame = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("sprID=" + this.spriteId);
			System.out.println("b_CurrentAction=" + currentAction);
			System.out.println("b_CurrentFrame=" + currentFrame);
			System.out.println("currentDir=" + this.direction);
		}

		if (frameCount > 1) {
			if (frameTimer < frameDelay) {
				++frameTimer;
			} else {
				frameTimer = 0;
				if (currentFrame == frameCount - 1) {
					currentFrame = 0;
				} else {
					currentFrame++;
				}
			}
		} else {
			currentFrame = 0;
		}

	}

	// Values of 4 and above also select that action and restart it.
	void setFacing(int dir) {
		if (dir < 4) {
			this.direction = (byte) dir;
		} else {
			this.direction = (byte) dir;
			this.currentAction = (byte) dir;
			this.currentFrame = 0;
		}

	}

	public boolean collidesWithActor(GameActor other) {
		// The box is offset by half the size difference. Example: frameWidth 100 and width 80 put
		// its left edge at posX+10.
		return ImageLoader.intersects(posX +((sheet.frameWidth - width) >> 1), posY + ((sheet.frameHeight - height) >> 1), width, height,
			other.posX, other.posY, other.sheet.frameWidth, other.sheet.frameHeight);
	}

	/**
	 * Centres the zone on boundsX and boundsY rather than on the current position.
	 */
	public boolean collidesWithZone(GameActor other) {
		return ImageLoader.intersects(boundsX + ((sheet.frameWidth - hitWidth) >> 1), boundsY + ((sheet.frameHeight - hitHeight) >> 1), hitWidth, hitHeight,
			other.posX, other.posY, other.sheet.frameWidth, other.sheet.frameHeight);
	}

	public boolean isOutOfRange() {
		// Example: with hitWidth 120, being more than 60 pixels from boundsX horizontally counts
		// as out of range.
		return Math.abs(this.posX - this.boundsX) > this.hitWidth >> 1 || Math.abs(this.posY - this.boundsY) > this.hitHeight >> 1;
	}

	/**
	 * The four diagonal quadrants around the frame centre map to facings: up-left 2, down-left 1,
	 * up-right 0, down-right 3. A target on the centre's row or column leaves the facing
	 * unchanged.
	 */
	public void faceToward(int targetX, int targetY) {
		int centerX = this.posX + (sheet.frameWidth >> 1);
		int centerY = this.posY + (sheet.frameHeight >> 1);
		if (centerX > targetX && targetY < centerY) {
			this.setFacing(2);
		} else if (centerX > targetX && targetY > centerY) {
			this.setFacing(1);
		} else if (centerX < targetX && targetY < centerY) {
			this.setFacing(0);
		} else if (centerX < targetX && targetY > centerY) {
			this.setFacing(3);
		}

	}

	/**
	 * Every call resets cooldown to 0, whether the actor is turned on or off.
	 */
	public void setEnabled(boolean on, int direction, int time) {
		if (on) {
			this.enabled = true;
			this.active = true;
		} else {
			this.enabled = false;
			this.active = false;
		}

		this.moveDirection = direction;
		this.duration = time;
		this.cooldown = 0;  
	}

	/**
	 * Marks the actor selected and restarts the given action from frame 0. The action also becomes
	 * the facing value.
	 */
	public void setInitialAction(int action, int repeats, int level) {
		this.selected = true;
		this.repeatCount = repeats;
		this.direction = (byte) action;
		this.currentAction = (byte) action;
		this.currentFrame = 0;
		this.priorityLevel = level;
	}

	/**
	 * Any value other than 0 to 3 returns 0.
	 */
	public int oppositeDirection(int dir) {
		switch (dir) {
			case 0 :
				return 1;
			case 1 :
				return 0;
			case 2 :
				return 3;
			case 3 :
				return 2;
			default :
				return 0;
		}
	}

	// Picks the direction along the dominant axis toward the point; on a tie, the opposite of fallbackDir.
	public int directionToward(int x, int y, int fallbackDir) {
		// Example: position (10,10) with target (50,20) gives dx -40 and dy -10; |dx| is larger
		// and dx is negative, so the result is 3.
		int dx = this.posX - x;
		int dy = this.posY - y;
		if (Math.abs(dy) > Math.abs(dx) && dy < 0) {
			return 1;
		} else if (Math.abs(dy) > Math.abs(dx) && dy > 0) {
			return 0;
		} else if (Math.abs(dy) < Math.abs(dx) && dx < 0) {
			return 3;
		} else {
			return Math.abs(dy) < Math.abs(dx) && dx > 0 ? 2 : this.oppositeDirection(fallbackDir);
		}
	}

	// Moves one step of a walk of the given distance; the last step covers the remainder.
	void moveTo(int dir, int distance) {
		this.arrived = false;
		this.moved = true;
		// The walk is re-planned only when dir or distance differs from the last call, kept in
		// lastDirection and lastDistance, so repeating the same call continues the walk.
		if (dir != this.lastDirection || distance != this.lastDistance) {
			// Example: distance 10 with stepSize 3 gives 3 full steps covering 9, so a fourth step
			// of 1 is added and the moves are 3, 3, 3, 1. A stepSize of 0 would divide by zero
			// here.
			this.remainingSteps = distance / this.stepSize;
			this.lastStep = 0;
			if (this.remainingSteps * this.stepSize < distance) {
				++this.remainingSteps;
				this.lastStep = distance - (this.remainingSteps - 1) * this.stepSize;
			}

			this.lastDirection = dir;
			this.lastDistance = distance;
		}

		if (this.remainingSteps > 0) {
			int step = this.stepSize;
			if (this.remainingSteps == 1 && this.lastStep != 0) {
				step = this.lastStep;
			}

			switch (dir) {
				case 0 :
					this.posY -= step;
					break;
				case 1 :
					this.posY += step;
					break;
				case 2 :
					this.posX -= step;
					break;
				case 3 :
					this.posX += step;
			}
		} else {
			// Once the steps run out, each call reports arrived without moving. The same dir and
			// distance do not restart the walk, because the plan is kept until one of them
			// changes.
			this.moved = false;
			this.arrived = true;
		}

		// The counter keeps falling below 0 on later calls; any value of 0 or less means arrived.
		--this.remainingSteps;
	}
}
