/*
 * Builds the farm screen's plot sprites from game.landPlots, where each plot is a CropEvent whose
 * kind is drawn at a fixed screen position looked up by plot index in xOffsets and yOffsets.
 * Unlocked slots past the end of landPlots, up to fieldCount, get star sprites. Every sprite this
 * code adds goes through createItem, which builds a GameActor, appends it to game.sprites and
 * switches the shared interpreter to state 4 and back to 3 around that work. The no-argument
 * constructor must run before any static method, because it sets the shared game and interpreter
 * fields. The instance methods remove sprites from game.sprites by typeCode or label, or relabel
 * stars.
 */
package unnamed;

import in.GameMidlet;

public class CropEvent {

	int kind;
	/**
	 * xOffsets and yOffsets are parallel tables of 20 screen positions, so plot indexes and
	 * fieldCount must stay below 20 or the lookups throw.
	 */
	static int[] xOffsets 	= {219, 244, 267, 292, 187, 211, 235, 260, 154, 177, 203, 228, 119, 142, 167, 193, 83, 103, 132, 160};
	static int[] yOffsets 	= {148, 169, 190, 213, 171, 190, 212, 233, 193, 212, 233, 254, 217, 238, 257, 278, 241, 263, 285, 303}; 
	static GameCanvas game;
	static ScriptInterpreter interpreter;
	static int lastIndex;
	/**
	 * Selects how refreshEvents draws plots with a nonzero kind: 1 draws level-coloured crops, 2
	 * draws wreckage, and any other value draws only the stars.
	 */
	static int mode;
	static String[] eventNames = 
		{"干旱", "贫瘠", "中出现了害虫", "中长了杂草"};
	static int pendingCount;
	// field trouble after a round: 1..4 index eventNames, 0 none
	static int choice;

	/**
	 * Replaces the shared statics, so every instance created this way gives all static methods a
	 * new interpreter.
	 */
	public CropEvent() {
		game = GameMidlet.canvas;
		interpreter = new ScriptInterpreter();
	}

	/**
	 * Leaves the statics untouched; kind 0 stands for a starred plot and 1 to 3 for the three crop
	 * colours used below.
	 */
	public CropEvent(int n) {
		kind = n;
	}

	/**
	 * First adds "星星" stars for unlocked plots past the end of landPlots. Then adds one sprite per
	 * existing plot: in mode 1 its level comes from GameCanvas.farmLevel (1 to 5), and in mode 2
	 * any kind above 0 becomes "残骸".
	 */
	public static void refreshEvents() {
		// Example: with 3 plots and fieldCount 5, stars go to slots 3 and 4, at positions
		// (292,213) and (187,171).
		if (game.landPlots.size() < game.fieldCount) {
			for (int k = game.landPlots.size(); k < game.fieldCount; k++) {

				String labelName = "";
				int iconIdx = 26;
				int order = 0;
				String title = "";
				byte fixedFrame = 12;

				labelName = "星星";
				iconIdx = 26;
				fixedFrame = 14;

				if (labelName != null && labelName != "") {
					createItem(labelName, iconIdx, order, title, fixedFrame, xOffsets[k], yOffsets[k], false);
				}
			}

		}
		for (int m = 0; m < game.landPlots.size(); m++) {

			String labelName = "";
			int iconIdx = -1;
			int order = 0;
			String title = "";
			byte fixedFrame = 12;

			// landPlots must hold only CropEvent objects, or this cast throws ClassCastException.
			int eventType = ((CropEvent) game.landPlots.elementAt(m)).kind;
			// Kind 0 is checked before mode, so a kind-0 plot gets a star in every mode.
			if (eventType == 0) {
				labelName = "星星1";
				fixedFrame = 14;
				iconIdx = 26;
			} else if (mode == 1) {
				fixedFrame = 12;
				// Example: farmLevel 2 with kind 3 gives "2级蓝" on sprite 16.
				if(GameCanvas.farmLevel==1){
					if (eventType == 1) {
						labelName = "1级红";
						iconIdx = 5;
					} else if (eventType == 2) {
						labelName = "1级黄";
						iconIdx = 9;
					} else if (eventType == 3) {
						labelName = "1级蓝";
						iconIdx = 13;
					}

				}else if(GameCanvas.farmLevel==2){
					if (eventType == 1) {
						labelName = "2级红";
						iconIdx = 8;
					} else if (eventType == 2) {
						labelName = "2级黄";
						iconIdx = 12;
					} else if (eventType == 3) {
						labelName = "2级蓝";
						iconIdx = 16;
					}
				}else if(GameCanvas.farmLevel==3){
					if (eventType == 1) {
						labelName = "3级红";
						iconIdx = 11;
					} else if (eventType == 2) {
						labelName = "3级黄";
						iconIdx = 15;
					} else if (eventType == 3) {
						labelName = "3级蓝";
						iconIdx = 19;
					}
				}else if (GameCanvas.farmLevel == 4) {
					if (eventType == 1) {
						labelName = "4级红";
						iconIdx = 14;
					} else if (eventType == 2) {
						labelName = "4级黄";
						iconIdx = 18;
					} else if (eventType == 3) {
						labelName = "4级蓝";
						iconIdx = 7;
					}
				}else if (GameCanvas.farmLevel == 5) {
					if (eventType == 1) {
						labelName = "5级红";
						iconIdx = 17;
					} else if (eventType == 2) {
						labelName = "5级黄";
						iconIdx = 6;
					} else if (eventType == 3) {
						labelName = "5级蓝";
						iconIdx = 10;
					}
				}
			}else if (mode == 2) {
					if (eventType > 0) {
						fixedFrame = 5;
						labelName = "残骸";
						iconIdx = 29;
					}
				}

			if (labelName == null || labelName == "") {
				continue;
			}

			// fixedFrame becomes the sprite's typeCode: 12 for crops, 14 for stars, 5 for
			// wreckage. removeExpired deletes only typeCode 12, so crops are cleared but stars and
			// wreckage stay.
			createItem(labelName, iconIdx, order, title, fixedFrame, xOffsets[m], yOffsets[m], false);
		}

	}

	/**
	 * Runs the same star loop as the start of refreshEvents on its own, for slots from
	 * landPlots.size() up to fieldCount.
	 */
	static void fillEmptySlots() {
		if (game.landPlots.size() < game.fieldCount) {
			for (int i = game.landPlots.size(); i < game.fieldCount; i++) {

				String labelName = "";
				int iconIdx = 26;
				int order = 0;
				String title = "";
				byte fixedFrame = 12;

				labelName = "星星";
				iconIdx = 26;
				fixedFrame = 14;

				if (labelName != null && labelName != "") {
					createItem(labelName, iconIdx, order, title, fixedFrame, xOffsets[i], yOffsets[i], false);
				}
			}

		}
	}

	/**
	 * Draws crop sprites from farmLevel whatever the mode is. Kind-0 plots get nothing here,
	 * unlike in refreshEvents.
	 */
	static void updateLevelNames() {
		for (int j = 0; j < game.landPlots.size(); j++) {

			String labelName = "";
			int iconIdx = -1;
			int order = 0;
			String title = "";
			byte fixedFrame = 12;

			int eventType = ((CropEvent) game.landPlots.elementAt(j)).kind;
			if(GameCanvas.farmLevel==1){
				if (eventType == 1) {
					labelName = "1级红";
					iconIdx = 5;
				} else if (eventType == 2) {
					labelName = "1级黄";
					iconIdx = 9;
				} else if (eventType == 3) {
					labelName = "1级蓝";
					iconIdx = 13;
				}

			}else if(GameCanvas.farmLevel==2){
				if (eventType == 1) {
					labelName = "2级红";
					iconIdx = 8;
				} else if (eventType == 2) {
					labelName = "2级黄";
					iconIdx = 12;
				} else if (eventType == 3) {
					labelName = "2级蓝";
					iconIdx = 16;
				}
			}else if(GameCanvas.farmLevel==3){
				if (eventType == 1) {
					labelName = "3级红";
					iconIdx = 11;
				} else if (eventType == 2) {
					labelName = "3级黄";
					iconIdx = 15;
				} else if (eventType == 3) {
					labelName = "3级蓝";
					iconIdx = 19;
				}
			}else if (GameCanvas.farmLevel == 4) {
				if (eventType == 1) {
					labelName = "4级红";
					iconIdx = 14;
				} else if (eventType == 2) {
					labelName = "4级黄";
					iconIdx = 18;
				} else if (eventType == 3) {
					labelName = "4级蓝";
					iconIdx = 7;
				}
			}else if (GameCanvas.farmLevel == 5) {
				if (eventType == 1) {
					labelName = "5级红";
					iconIdx = 17;
				} else if (eventType == 2) {
					labelName = "5级黄";
					iconIdx = 6;
				} else if (eventType == 3) {
					labelName = "5级蓝";
					iconIdx = 10;
				}
			}

			if (labelName == null || labelName == "") {
				continue;
			}

			createItem(labelName, iconIdx, order, title, fixedFrame, xOffsets[j], yOffsets[j], false);
		}

	}

	/**
	 * Adds wreckage only while mode is 2 and only for plots with a kind above 0; in any other mode
	 * it adds nothing.
	 */
	static void updateDamagedItems() {
		for (int j = 0; j < game.landPlots.size(); j++) {

			String labelName = "";
			int iconIdx = -1;
			int order = 0;
			String title = "";
			byte fixedFrame = 12;

			int eventType = ((CropEvent) game.landPlots.elementAt(j)).kind;
			if (mode == 2) {
				if (eventType > 0) {
					fixedFrame = 5;
					labelName = "残骸";
					iconIdx = 29;
				} else {
					continue;
				}
			} else {
				continue;
			}

			createItem(labelName, iconIdx, order, title, fixedFrame, xOffsets[j], yOffsets[j], false);
		}
	}

	// Marks plots with a star until the first plot of kind 0 is reached.
	static void spawnNextStar() {
		for (int j = 0; j < game.landPlots.size(); j++) {

			String labelName = "";
			int iconIdx = -1;
			int order = 0;
			String title = "";
			byte fixedFrame = 12;

			int evType = ((CropEvent) game.landPlots.elementAt(j)).kind;
			if (evType == 0) {
				// Returning ends the whole scan. Example: kinds [2,1,0,3] put stars on plots 0 and
				// 1 only.
				return;
			}
			labelName = "星星1";
			fixedFrame = 14;
			iconIdx = 26;
			if (labelName != null && labelName != "") {
				createItem(labelName, iconIdx, order, title, fixedFrame, xOffsets[j], yOffsets[j], false);
			}
		}
	}

	/**
	 * The direction and typeCode values are narrowed to byte. index records the sprite's position
	 * at the moment it is appended; later removals from game.sprites shift the sprites after it.
	 */
	static GameActor createItem(String label, int spriteId, int direction, String tooltip, int typeCode, int x, int y,
			boolean flag) {
		// The interpreter stays in state 4 while the actor is built and added, then goes to 3. An
		// exception in between, for example from the GameActor table lookups, leaves it at 4.
		interpreter.setState(4);
		GameActor actor = new GameActor(spriteId);
		actor.direction = (byte) direction;
		actor.label = label;
		// A null or empty tooltip leaves the actor's tooltip at its default.
		if (tooltip != null && !tooltip.equals("")) {
			actor.tooltip = tooltip;
		}

		actor.posX = x;
		actor.posY = y;
		actor.typeCode = (byte) typeCode;
		game.sprites.addElement(actor);
		actor.index = game.sprites.size() - 1;
		interpreter.setState(3);
		return actor;
	}

	void removeExpired() {
		// The loop walks backwards so that removeElementAt does not skip the element that shifts
		// into slot i.
		for (int i = game.sprites.size() - 1; i >= 0; --i) {
			GameActor sprite = (GameActor) game.sprites.elementAt(i);
			if (sprite.typeCode == 12) {
				game.sprites.removeElementAt(i);
			}
		}

	}

	void removeByName(String name) {
		for (int i = game.sprites.size() - 1; i >= 0; --i) {
			GameActor sprite = (GameActor) game.sprites.elementAt(i);
			// Removes every sprite whose label equals the name exactly, duplicates included.
			if (sprite.label.equals(name)) {
				game.sprites.removeElementAt(i);
			}
		}

	}

	void renameStarItems() {
		for (int i = game.sprites.size() - 1; i >= 0; --i) {
			GameActor sprite = (GameActor) game.sprites.elementAt(i);
			// Gives these stars the same label as kind-0 plot stars, so that removeByName("星星1")
			// then removes both kinds.
			if (sprite.label.equals("星星")) {
				sprite.label = "星星1";
			}
		}

	}
}
