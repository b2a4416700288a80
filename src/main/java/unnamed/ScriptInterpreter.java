package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class ScriptInterpreter {
   static int state = 0;
   static Vector lines; // 脚本行内容
   public static boolean dialogOpen = false;
   static int lineCount = 1;
   static int lineIndex = 0;
   Vector notes = new Vector(); // 按坐标存放的文本
   static String scriptName; // 脚本名称
   int pc; // 脚本的程序计数器
   static String[] varNames; // 变量名
   static int varCount; // 变量的总个数
   static int[] varValues; // 变量的值
   boolean hasSnapshot;
   String pendingText = null;
   String tempText = new String("");
   GameCanvas game;

   public ScriptInterpreter(GameCanvas game) {
      this.game = game;
      loadNames();
   }

   public ScriptInterpreter() {
   }

   void loadNames() { // 从script.tbd读取变量名

      DataInputStream file = null;
      try {
         file = new DataInputStream(this.getClass()
               .getResourceAsStream("/script.tbd"));
         varCount = file.readInt();
         varNames = new String[varCount];
         varValues = new int[varCount];
         for (int i = 0; i < varCount; i++) {
            varNames[i] = file.readUTF();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (file != null) {
               file.close();
               file = null;
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   // 重置变量并执行脚本直到结束
   void runScript() {
      lines = new Vector(150);

      for (int i = 0; i < varValues.length; i++)
         varValues[i] = 0;
      state = 3;

      while (state != 5) {
         step();
      }
   }

   boolean loadScript(final String name) {
      System.out.println("asdfa " + name);
      setState(4);
      pc = 0;

      if (name == null) {
         return false;
      }
      if (name.trim().length() <= 0) {
         return false;
      }

      scriptName = name;

      DataInputStream file = new DataInputStream(
            this.getClass().getResourceAsStream("/script" + name));

      lines.removeAllElements();
      try {
         while (true) {
            final String line = file.readUTF();
            lines.addElement(line);
         }
      } catch (EOFException e) {
      } catch (IOException e) {
         e.printStackTrace();
      }

      lineCount = lines.size();
      lineIndex = 0;
      GameCanvas.chooseRandomTitle();
      try {
         file.close();
         file = null;
      } catch (IOException e) {
         e.printStackTrace();
      }

      setState(3);

      return true;
   }

   final void step() {
      if (state == 3) {
         if (pc < lines.size()) {
            String element = (String) lines.elementAt(pc);
            executeCommand(element);
            pc++;
            lineIndex = pc;
         } else {
            setState(5);
            if (game.gameOver2) {
               game.battle.enterIntro(0);
            }
            lines.removeAllElements();
            ErrorLogger.flush();
         }
      }
   }

   // 对各个cmd的处理函数
   final void executeCommand(String line) {
      if (line.charAt(line.length() - 1) == ':') {
         return;
      }
      System.out.println("ST：" + (int) line.charAt(0) + "["
            + line.substring(1) + "]");
      switch (line.charAt(0)) {
      case '\0': { // 条件不成立时跳到对应的结束标记
         int label = getIntArg(line, 2);
         if (!evalExpression(getArg(line, 1))) {
            for (int j = pc; j < lines.size(); j++) {
               String target = (String) lines.elementAt(j);
               if (label == 0 && target.compareTo(String.valueOf('\u0001')) == 0
                     || label > 0 && target.compareTo(String.valueOf('\u0001') + label) == 0) {
                  break;
               }
               pc++;
            }
         }
         break;
      }
      case '\u0002': { // 结束当前脚本
         pc = lines.size();
         break;
      }
      case '\u0003': { // 计算, 运算符号
         String[] operators = { "+", "-", "*", "/", "%" }; // 支持的运算符
         String tempLine = line.substring(1, line.length()).trim();
         int name = indexOfVar(splitArg(tempLine, 1, "=")); // 对应的变量名
         int equalsIndex = tempLine.indexOf('='); // =在字符串中的索引
         int fIndex = 0;
         int operator = -1;
         for (int i = 0; i < operators.length; i++) {
            fIndex = tempLine.indexOf(operators[i]); // 运算符号的索引
            if (fIndex >= 0) {
               operator = i; // 索引记录
               break;
            }
         }
         if (operator >= 0) {
            String operand1 = tempLine.substring(equalsIndex + 1, fIndex).trim(); // 第一个操作数
            String operand2 = tempLine.substring(fIndex + 1, tempLine.length())
                  .trim(); // 第二个操作数
            int val1 = 0, val2 = 0;
            val1 = getVar(operand1); // 第一个
            if (val1 == 0)
               val1 = parseInt(operand1);
            val2 = getVar(operand2); // 第二个
            if (val2 == 0)
               val2 = parseInt(operand2);

            int result = 0;
            switch (operator) {
            case 0:
               result = val1 + val2;
               break;
            case 1:
               result = val1 - val2;
               break;
            case 2:
               result = val1 * val2;
               break;
            case 3:
               if (val2 != 0)
                  result = val1 / val2;
               else
                  System.out.println("cmd error!");
               break;
            case 4:
               if (val2 != 0)
                  result = val1 % val2;
               else
                  System.out.println("cmd error!");
               break;
            default:
               break;
            }
            setVar(varNames[name], result);
         } else { // 如果只有一个操作数
            String val2 = tempLine.substring(equalsIndex + 1, tempLine.length())
                  .trim(); // 要赋的值
            if (indexOfVar(val2) >= 0) { // 要赋值的量
               setVar(varNames[name], getVar(val2));
            } else {
               setVar(varNames[name], parseInt(val2));
            }
         }
         break;
      }
      case '\u0004': { // 移动
         String[] targ = new String[40]; // 目标的数组
         String[] way = new String[40]; // 移动方向
         int[] tiles = new int[40]; // 移动的格数
         boolean[] mirrored = new boolean[40]; // 是否镜像
         int maxTiles = 0;
         for (int i = 0; i < 40; i++) {
            targ[i] = getArg(line, 1 + 4 * i);
            way[i] = getArg(line, 2 + 4 * i);
            tiles[i] = getIntArg(line, 3 + 4 * i);
            mirrored[i] = getBoolArg(line, 4 + 4 * i);
            if (targ[i] != null && targ[i].equals("奇奇")
                  && GameCanvas.cropTypeIndex == 1) {
               targ[i] = "暖暖";
            }
            if (targ[i] == null)
               break;
            if (tiles[i] > maxTiles)
               maxTiles = tiles[i];
            GameActor actor2 = findActor(targ[i]);
            int dir = parseDirection(way[i].toLowerCase());
            moveActor(actor2, dir, tiles[i], mirrored[i]);
         }
         for (int i = 0; i < 40; i++)
            if (tiles[i] == maxTiles) {
               game.movingActor = targ[i];
               break;
            }
         break;
      }
      case '\u0005': { // 加载文件
         loadScript(getArg(line, 1)); // 加载文件
         pc = -1;
         break;
      }
      case '\u0006': {
         showText(getArg(line, 1));
         break;
      }
      case '\u0007': {
         finishDialog();
         break;
      }
      case '\b': {
         game.enterMap(getArg(line, 1));
         if (getArg(line, 1).equals("/nongchang.m")) {
            game.mapKind = 1;
         } else
            game.mapKind = 0;
         break;
      }
      case '\t': { // 设置人物的位置：
         movePlayer(getIntArg(line, 1), getIntArg(line, 2),
               getArg(line, 3).toLowerCase(), getIntArg(line, 4),
               getIntArg(line, 5));
         game.blockerName = null;
         break;
      }
      case '\n': { // 设置主角的朝向
         GameCanvas.player.setFacing(parseDirection(getArg(line, 1)
               .toLowerCase()));
         break;
      }
      case '\u000b': { // 添加npc
         addActor(getArg(line, 1), getIntArg(line, 2),
               parseDirection(getArg(line, 3).toLowerCase()), getArg(line, 4),
               getIntArg(line, 5), getIntArg(line, 6), getIntArg(line, 7),
               getBoolArg(line, 8));
         break;
      }
      case '\f': {
         removeActor(getArg(line, 1));
         break;
      }
      case '\r': { // 设置npc朝向
         String[] targ = new String[10]; // 目标的数组
         String[] way = new String[10]; // 移动方向
         for (int i = 0; i < 10; i++) {
            targ[i] = getArg(line, 1 + 2 * i);
            way[i] = getArg(line, 2 + 2 * i);
            if (targ[i] == null)
               break;
            GameActor actor = findActor(targ[i]);
            actor.setFacing(parseDirection(way[i].toLowerCase()));
         }
         break;
      }
      case '\u000e': {
         game.movingActor = GameCanvas.player.label;
         moveActor(GameCanvas.player,
               parseDirection(getArg(line, 1).toLowerCase()),
               getIntArg(line, 2), getBoolArg(line, 3));
         GameCanvas.autoMode = getBoolArg(line, 4);
         break;
      }
      case '\u000f': {
         String targ = getArg(line, 1);
         System.out.println(targ + "1");
         if (targ != null && targ.equals("奇奇")
               && GameCanvas.cropTypeIndex == 1) {
            targ = "暖暖";
         }
         System.out.println(targ + "2");
         game.movingActor = targ;
         GameActor actor = findActor(game.movingActor);
         int direction = parseDirection(getArg(line, 2).toLowerCase());
         moveActor(actor, direction, getIntArg(line, 3),
               getBoolArg(line, 4));
         break;
      }
      case '\u0010': { // 进入战斗
         game.battle.isFirstWave = false;
         int state = getIntArg(line, 1);
         game.battle.continues = getIntArg(line, 2);
         game.battle.lastMessage = getArg(line, 3);
         game.battle.lastSound = getArg(line, 4);
         game.battle.returnMap = getArg(line, 5);
         game.battle.enemyCount = getIntArg(line, 6);
         game.battle.score = getIntArg(line, 7);
         game.battle.bonus = getIntArg(line, 8);
         game.battle.stepCount = getIntArg(line, 9);
         game.battle.penalty = getIntArg(line, 10);
         game.battle.skillChance = getIntArg(line, 11);
         if (game.battle.skillChance > 0) {
            int k = 0;
            boolean flag = true;
            while (flag) {
               if (getIntArg(line, 12 + k) > 0)
                  k++;
               else
                  flag = false;
            }

            game.battle.usableActions = new int[k];
            for (int i = 0; i < k; i++)
               game.battle.usableActions[i] = getIntArg(line, 12 + i) - 1;
         }
         game.battle.enterIntro(state);
         break;
      }
      case '\u0011': {
         // 显示对话
         showDialog(getArg(line, 1), getArg(line, 2), getArg(line, 3),
               getBoolArg(line, 4));
         break;
      }
      case '\u0012': { // 显示字幕
         showCaption(getArg(line, 1), getIntArg(line, 2),
               getBoolArg(line, 3), getBoolArg(line, 4));
         break;
      }
      case '\u0013': {
         setNote(getIntArg(line, 1), getIntArg(line, 2), getArg(line, 3));
         break;
      }
      case '\u0014': {
         findActor(getArg(line, 1)).typeCode = (byte) getIntArg(line, 2);
         break;
      }
      case '\u0015': {
         GameActor actor = findActor(getArg(line, 1));
         actor.health = getIntArg(line, 2);
         if (actor.health > 0)
            actor.visible = true;
         else
            actor.visible = false;
         actor.attackPower = getIntArg(line, 3);
         break;
      }
      case '\u0016': {
         addKeys(getBoolArg(line, 1), getIntArg(line, 2), getBoolArg(line, 3));
         break;
      }
      case '\u0017': {
         String targ = getArg(line, 1);
         if (targ != null && targ.equals("奇奇")
               && GameCanvas.cropTypeIndex == 1) {
            targ = "暖暖";
         }
         GameActor target = findActor(targ);
         target.mirrored = getBoolArg(line, 2);
         break;
      }
      case '\u0018': { // 设置朝向
         String[] targ = new String[10]; // 目标的数组
         String[] way = new String[10]; // 移动方向
         for (int i = 0; i < 10; i++) {
            targ[i] = getArg(line, 1 + 2 * i);
            way[i] = getArg(line, 2 + 2 * i);
            if (targ[i] == null)
               break;
            GameActor actor = findActor(targ[i]);
            actor.setFacing(parseDirection(way[i].toLowerCase()));
         }
         break;
      }
      case '\u0019': { // 设置背景
         game.battle.backgroundKey = getArg(line, 1);
         break;
      }
      case '\u001b': {
         game.optionKey = getArg(line, 1);
         int k = 0;
         boolean flag = true;
         while (flag) {
            if (getArg(line, k + 2) != null && !getArg(line, k + 2).equals(""))
               k++;
            else
               flag = false;
         }
         game.optionLabels = new String[k];
         for (int i = 0; i < k; i++) {
            game.optionLabels[i] = getArg(line, i + 2);
         }
         game.showNameMenu();
         break;
      }
      case '\u001c': {
         changeSkill((byte) getIntArg(line, 1), (byte) getIntArg(line, 2),
               getBoolArg(line, 3));
         // 学会或忘记技能
         break;
      }
      case '\u001d': { // 拿到东西
         addItem(getIntArg(line, 1), getIntArg(line, 2), getBoolArg(line, 3));
         break;
      }
      case '\u001f': {
         addMoney(getIntArg(line, 1), getBoolArg(line, 2));
         break;
      }
      case ' ': {
         game.helpScreen.fromPage = getIntArg(line, 1);
         game.helpScreen.toPage = getIntArg(line, 2);
         game.helpScreen.open();
         break;
      }
      case '!': {
         String targ = getArg(line, 1);
         if (!targ.equals(GameCanvas.bgm)) {
            GameCanvas.bgm = targ;
            if (GameCanvas.soundSetting > 0) {
               game.playMusic(1);
            }
         }
         break;
      }
      case '"': {
         int n = getIntArg(line, 1);
         if (n <= 0)
            n = 1000;
         showCaption("", n, false, false);
         break;
      }
      case '#': {
         updateParty(getIntArg(line, 1), getBoolArg(line, 2));
         break;
      }
      case '$': {
         int k = 0;
         boolean flag = true;
         while (flag) {
            if (getIntArg(line, k + 1) > 0)
               k++;
            else
               flag = false;
         }
         game.battle.spawnTypes = new int[k];
         for (int i = 0; i < k; i++) {
            game.battle.spawnTypes[i] = getIntArg(line, i + 1);
         }
         break;
      }
      case '%': {
         if (getBoolArg(line, 1)) {
            GameCanvas.player.typeCode = 4;
         } else {
            GameCanvas.player.typeCode = 0;
         }
         break;
      }
      case '&': {
         game.backLayer.layerMode = getIntArg(line, 1);
         game.layerChanged = true;
         break;
      }
      case '\'': {
         game.encounterRate = getIntArg(line, 1);
         game.encounterSteps = getIntArg(line, 2);
         break;
      }
      case '*': {
         GameCanvas.lockedInput = getBoolArg(line, 1);
         break;
      }
      case '+': {
         game.resetGame(getIntArg(line, 1));
         break;
      }
      case ',': {
         repeatStep(getIntArg(line, 1), getIntArg(line, 2));
         break;
      }
      case '.': {
         setPosition(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3));
         break;
      }
      case '/': {
         for (int kk = 0; kk < 4; kk++) {
            GameCanvas.characterStats[kk][0] = GameCanvas.characterStats[kk][6];
            GameCanvas.characterStats[kk][1] = GameCanvas.characterStats[kk][7];
         }
         break;
      }
      case '0': {
         ErrorLogger.logEvent(getIntArg(line, 1), getIntArg(line, 2));
         break;
      }
      case '1': {
         game.backLayer.setTile(getIntArg(line, 1), getIntArg(line, 2),
               getBoolArg(line, 3));
         break;
      }
      case '3': {
         game.showSaveSlots();
         GameCanvas.previousState = 18;
         break;
      }
      case '5': { // 释放图片缓存
         if (GameCanvas.animationHolder != null) {
            GameCanvas.animationHolder.release();
            GameCanvas.animationHolder = null;
         }
         break;
      }
      case '6': {
         game.loadImages();
         break;
      }
      case '7': { // 闪烁效果
         game.flashTick = getIntArg(line, 1);
         game.flashing = true;
         break;
      }
      case '8': {
         game.inTransit = !(getBoolArg(line, 1));
         game.idleBase = getIntArg(line, 2);
         game.energy = getIntArg(line, 3);
         break;
      }
      case '9': {
         GameActor actor = findActor(getArg(line, 1));
         actor.setFacing(parseDirection(getArg(line, 2).toLowerCase()));
         actor.posX = getIntArg(line, 3);
         actor.posY = getIntArg(line, 4);
         break;
      }
      case '<': {
         findActor(getArg(line, 1)).setEnabled(getBoolArg(line, 2),
               parseDirection(getArg(line, 3).toLowerCase()),
               getIntArg(line, 4));
         break;
      }
      case 'A': {
         if (getIntArg(line, 1) == 1) {
            GameCanvas.previousState = GameCanvas.screenState;
            GameCanvas.screenState = 25;
            GameCanvas.scrollLines = GameCanvas.wrapText(getArg(line, 2), 180);
         } else {
            GameCanvas.introPhase = 5;
            game.timeLimit = 0;
            GameCanvas.previousState = GameCanvas.screenState;
            game.elapsedTicks = 0;
            game.allowSkip = false;
            GameCanvas.screenState = 24;
            if (GameCanvas.introPhase == 0) {
               GameCanvas.introOffset = 0;
               GameCanvas.introLimit = 180;
            } else if (GameCanvas.introPhase == 5) {
               GameCanvas.scrollText = new ScrollingText(getArg(line, 2),
                     200, 130, GameCanvas.smallFont.getHeight(), 1,
                     GameCanvas.smallFont);
               GameCanvas.scrollText.scrollOffset = 160;
            }
            dialogOpen = true;
         }
         setState(4);
         break;
      }
      case 'C': {
         GameCanvas.debugMode = getBoolArg(line, 1);
         break;
      }
      case 'E': {
         game.hintText = " ";
         break;
      }
      case 'G': {
         String[] targ = new String[10]; // 目标的数组
         int[] a = new int[10];
         int[] b = new int[10];
         int[] c = new int[10];
         int maxHit = 0;
         for (int i = 0; i < 10; i++) {
            targ[i] = getArg(line, 1 + 4 * i);
            a[i] = getIntArg(line, 2 + 4 * i);
            b[i] = getIntArg(line, 3 + 4 * i);
            c[i] = getIntArg(line, 4 + 4 * i);

            if (targ[i] == null)
               break;

            GameActor actor = findActor(targ[i]);
            actor.setInitialAction(a[i], b[i], c[i]);
            int p = actor.sheet.actions[actor.currentAction].width * b[i];

            if (maxHit < p) {
               maxHit = p;
               GameCanvas.actingActor = targ[i];
            }
         }
         setState(4);
         break;
      }
      case 'H': { // 升级
         GameCanvas.characterStats[0][8] = 50;
         GameCanvas.characterStats[0][6] += 8000;
         GameCanvas.characterStats[0][0] += 8000;

         GameCanvas.characterStats[0][7] += 3000;
         GameCanvas.characterStats[0][1] += 3000;

         GameCanvas.characterStats[0][2] += 200;
         changeSkill((byte) 0, (byte) 26, false);
         changeSkill((byte) 0, (byte) 14, true);
         changeSkill((byte) 0, (byte) 17, true);
         changeSkill((byte) 0, (byte) 16, true);
         changeSkill((byte) 0, (byte) 26, true);
         changeSkill((byte) 0, (byte) 28, true);
         BattleScene.pageFlipped = true;
         break;
      }
      case 'I': { // 降级
         GameCanvas.characterStats[0][8] = 1;
         GameCanvas.characterStats[0][6] -= 8000;
         GameCanvas.characterStats[0][0] = GameCanvas.characterStats[0][6];

         GameCanvas.characterStats[0][7] -= 3000;
         GameCanvas.characterStats[0][1] = GameCanvas.characterStats[0][7];

         GameCanvas.characterStats[0][2] -= 200;
         changeSkill((byte) 0, (byte) 14, false);
         changeSkill((byte) 0, (byte) 15, false);
         changeSkill((byte) 0, (byte) 16, false);
         changeSkill((byte) 0, (byte) 17, false);
         changeSkill((byte) 0, (byte) 28, false);
         BattleScene.pageFlipped = false;
         break;
      }
      case 'J': {
         game.showResults();
         break;
      }
      case 'L': {
         // 把等级写入变量lv
         setVar("lv", GameCanvas.characterStats[0][8]);
         break;
      }
      case 'M': {
         int index = getIntArg(line, 1);
         MenuItem it = new MenuItem();
         it.itemId = index;

         GameCanvas.partyMembers.setElementAt(it, 0);
         GameCanvas.player.spriteId = index;
         GameCanvas.player.label = GameActor.labels[index];
         GameCanvas.player.load(GameActor.sheetNames[index],
               GameActor.imageNames[index], null);
         GameCanvas.battleParty.removeAllElements();
         GameCanvas.battleParty.addElement(it);
         break;
      }
      case 'P': {
         BattleScene.playerWon = getBoolArg(line, 1);
         break;
      }
      case 'Q': { // 删除多个npc
         String[] targ = new String[30];
         for (int i = 0; i < targ.length; i++) {
            targ[i] = getArg(line, 1 + i);
            if (targ[i] == null)
               break;
            removeActor(targ[i]);
         }
         break;
      }
      case 'R': {
         game.saveGame(2);
         break;
      }

      case 'S': {
         GameCanvas.musicOn = getBoolArg(line, 1);
         break;
      }
      case 'W': {
         finishDialog();
         break;
      }

      case 'X': {
         showImageDialog(getArg(line, 1), getArg(line, 2), getArg(line, 3),
               getArg(line, 4), getIntArg(line, 5));
         break;
      }

      case 'Z': {
         if (GameCanvas.paused) {
            System.out.println("isST===" + varValues[indexOfVar("isST")]);
            GameCanvas.screenState = 18;
            GameCanvas.debugMode2 = true;
         } else
            GameCanvas.screenState = 14;
         break;
      }

      case '[': {
         setSlot(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3),
               getBoolArg(line, 4));
         break;
      }
      case '\\': {
         game.openFarmMenu();
         break;
      }
      case ']': {
         GameCanvas.farmLevel++;
         if (GameCanvas.farmLevel > 5)
            GameCanvas.farmLevel = 5;
         for (int i = 0; i < GameCanvas.seedCounts.length; i++) {
            GameCanvas.seedCounts[i] = 0;
            GameCanvas.exp += GameCanvas.colorTotals[i];
            GameCanvas.colorTotals[i] = 0;
         }
         break;
      }
      case '^': {
         game.openMainMenu();
         break;
      }
      case '_': {
         GameCanvas.fieldCount = getIntArg(line, 1);
         GameCanvas.farmLevel = 1;
         CropEvent.fillEmptySlots();
         break;
      }
      case '`': {
         if (game.boardMarker == null) {
            game.boardMarker = new AnimatedSprite(0);
            game.boardMarker.load("fcyz", "fcyz", null);
         }
         if (GameCanvas.panelA == null) {
            GameCanvas.panelA = GameCanvas.loadImage("hl0", 1, null);
         }
         if (GameCanvas.panelB == null) {
            GameCanvas.panelB = GameCanvas.loadImage("hl1", 1, null);
         }
         if (GameCanvas.panelC == null) {
            GameCanvas.panelC = GameCanvas.loadImage("hl2", 1, null);
         }
         GameCanvas.boardIndex = 0;
         GameCanvas.screenState = 52;
         setState(4);
         break;
      }
      case 'a': {
         GameCanvas.autoAdvance = getBoolArg(line, 1);
         break;
      }
      case 'b': {
         int jj = getIntArg(line, 1);
         if (MiniGamePanel.levelFlags[jj] == 0) {
            MiniGamePanel.levelFlags[jj] = 1;
         }
         MiniGamePanel.stage = jj;
         MiniGamePanel.difficulty = 0;
         MiniGamePanel.state = 2;
         game.miniGames.loadStage();
         break;
      }
      case 'i': {
         CropEvent.refreshEvents();
         if (GameCanvas.sunnyImage == null) {
            GameCanvas.sunnyImage = GameCanvas.loadImage("sunny", 0, null);
         }
         break;
      }
      default:
         break;
      }
   }

   int parseDirection(String dir) { // convert it into index
      int res = 1;
      if (dir.compareTo("u") == 0 || dir.compareTo("0") == 0)
         res = 0;
      else if (dir.compareTo("r") == 0 || dir.compareTo("1") == 0)
         res = 3;
      else if (dir.compareTo("l") == 0 || dir.compareTo("2") == 0)
         res = 2;
      else if (dir.compareTo("d") == 0 || dir.compareTo("3") == 0)
         res = 1;
      else if (dir.compareTo("4") == 0)
         res = 4;
      else if (dir.compareTo("5") == 0)
         res = 5;
      else if (dir.compareTo("6") == 0)
         res = 6;
      else if (dir.compareTo("7") == 0)
         res = 7;
      else if (dir.compareTo("8") == 0)
         res = 8;
      else
         res = Integer.parseInt(dir);
      return res;
   }

   // 是否符合判断的条件
   final boolean evalCondition(String toCmp) { // 计算比较表达式

      int real = 0; // 实际的真假
      String[] cmd = { "<", "=", ">", "!", "]", "[" }; // 运算符号
      int fIndex = 0;
      int operator = 0;
      for (int i = 0; i < cmd.length; i++) {
         fIndex = toCmp.indexOf(cmd[i]); // 运算符号的索引
         if (fIndex >= 0) {
            operator = i; // 索引记录
            break;
         }
      }
      if (fIndex < 0) {
         return false;
      }
      int var1 = getVar(toCmp.substring(0, fIndex)); // 第一个操作数
      String var2 = toCmp.substring(fIndex + 1, toCmp.length()); // 第二个操作数
      int value = getVar(var2);
      if (getVar(var2) == 0)
         value = parseInt(toCmp.substring(fIndex + 1, toCmp.length()));

      switch (operator) {
      case 0:
         real = (var1 < value ? 1 : 0);
         break;
      case 1:
         real = (var1 == value ? 1 : 0);
         break;
      case 2:
         real = (var1 > value ? 1 : 0);
         break;
      case 3:
         real = (var1 != value ? 1 : 0);
         break;
      case 4:
         real = (var1 >= value ? 1 : 0);
         break;
      case 5:
         real = (var1 <= value ? 1 : 0);
         break;
      default:
         real = 1;
         break;
      }
      return real > 0;
   }

   final boolean evalExpression(final String condition) { // 计算表达式
      int jj = condition.indexOf("&&"); // 与运算符
      int kk = condition.indexOf("||"); // 或运算符
      String firstOperand = "";
      String secondOperand = "";
      if (jj > 0) {
         firstOperand = condition.substring(0, jj).trim();
         secondOperand = condition.substring(jj + 2, condition.length()).trim();
      }
      if (kk > 0) {
         firstOperand = condition.substring(0, kk).trim();
         secondOperand = condition.substring(kk + 2, condition.length()).trim();
      }

      if (jj > 0) {
         return evalCondition(firstOperand) && evalCondition(secondOperand);
      } else if (kk > 0) {
         return evalCondition(firstOperand) || evalCondition(secondOperand);
      } else { // 一个判断表达式，可能是单个的表达式
         return evalCondition(condition);
      }
   }

   // 返回变量的索引，找不到时返回-1
   static final int indexOfVar(String name) {
      for (int i = 0; i < varCount; i++) {
         try {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
               return i;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return -1;
   }

   static int getVar(String name) {
      for (int i = 0; i < varCount; i++) {
         if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
            return varValues[i];
      }
      return 0;
   }

   final String getArg(String cmd, int n) {
      try {
         String rest = cmd.substring(1, cmd.length()).trim();
         if (rest.length() <= 0) {
            return null;
         }
         return splitArg(rest + ",", n, ",");
      } catch (Exception e) {
         return null;
      }
   }

   final boolean getBoolArg(String cmd, int n) {
      try {
         String boolArg = getArg(cmd, n);
         String lowerBoolArg = boolArg.toLowerCase();
         if (lowerBoolArg.compareTo("true") == 0) {
            return true;
         } else
            return false;
      } catch (Exception e) {
         return false;
      }

   }

   final int getIntArg(String cmd, int n) { // 获取int类型的参数
      try {
         String rest = getArg(cmd, n).trim();
         if (indexOfVar(rest) >= 0)
            return getVar(rest);
         return parseInt(getArg(cmd, n));
      } catch (Exception e) {
         return 0;
      }
   }

   static void setVar(String name, int val) {
      varValues[indexOfVar(name)] = val;
   }

   void saveMoney() {
      setVar("money", game.coins);
   }

   void setState(int newState) {
      state = newState;
   }

   static String splitArg(String input, int index, String delimiter) {
      if (index <= 0) {
         return null;
      }
      int index1 = 0;
      int index2 = 0;
      for (int k = 0; k < index; k++) {
         if (k == 0) {
            index1 = index2;
         } else {
            index1 = index2 + delimiter.length();
         }
         if (index1 >= input.length()) {
            return null;
         }
         index2 = input.indexOf(delimiter, index1);
      }
      if (index2 == -1) {
         return input.substring(index1).trim();
      }
      return input.substring(index1, index2).trim();
   }

   static int parseInt(String str) { // convert str —〉int
      int res = 0;
      try {
         res = Integer.valueOf(str).intValue();
      } catch (Exception ex) {
         res = 0;
      }
      return res;
   }

   // 显示字幕
   void showText(String text) {
      if (game.loadingSprite == null) {
         game.loadingSprite = new AnimatedSprite(0);
         game.loadingSprite.load("loading", "loading", null);
      }
      GameCanvas.screenState = 2;
      game.repaintScreen();
      GameCanvas.lockedInput = false;
      if (GameCanvas.player != null)
         GameCanvas.player.stepCount = 1;
      game.hintText = text;
      GameCanvas.textOffset = -GameCanvas.smallFont.stringWidth(text);
      GameCanvas.idleTimer = 70;
      dialogOpen = false;
      GameCanvas.backgroundIndex = 0;
   }

   // 关掉对话框
   void finishDialog() {
      game.loadingSprite = null;
      if (hasSnapshot) {
         hasSnapshot = false;
         GameCanvas.cameraX = game.savedCameraX;
         GameCanvas.cameraY = game.savedCameraY;
         game.mapWidth = game.savedMapWidth;
         game.mapHeight = game.savedMapHeight;
         GameCanvas.player.posX = game.heroX;
         GameCanvas.player.posY = game.heroY;
         GameCanvas.player.direction = game.heroDir;
      }
      GameCanvas.backgroundIndex = 0;
      GameCanvas.screenState = 18;
   }

   // 设置主角的位置和朝向
   void movePlayer(int x, int y, String dir, int startX, int startY) {
      GameActor actor = GameCanvas.player;
      actor.posX = x * game.backLayer.tileWidth + startX;
      actor.posY = y * game.backLayer.tileHeight + startY;
      actor.direction = (byte) parseDirection(dir);
      game.centerCamera();
      game.backLayer.needsRedraw = true;
   }

   // 按坐标添加、修改或删除文本
   public void setNote(int x, int y, String text) {
      if (text == null)
         text = "";
      boolean k = false;
      for (int j = 0; j < notes.size(); j++) {
         Note note = (Note) notes.elementAt(j);
         if (note.x == x && note.y == y) {
            k = true;
            if (text.length() == 0) {
               notes.removeElementAt(j);
            } else {
               note.text = text;
            }
            break;
         }
      }

      if (k == false && text.length() > 0) {
         notes.addElement(new Note(x, y, text));
      }
   }

   // 按坐标读取文本
   public String getNote(int x, int y) {
      for (int j = 0; j < notes.size(); j++) {
         Note note = (Note) notes.elementAt(j);
         if (note.x == x && note.y == y) {
            return note.text;
         }
      }
      return null;
   }

   void showDialog(String title, String caption, String imageKey, boolean isLeftAligned) {
      if (title != null && title.equals("奇奇")
            && GameCanvas.cropTypeIndex == 1) {
         title = "暖暖";
         imageKey = "nuan";
      }
      game.dialogIndex = 0;
      game.subState = 0;
      game.charIndex = 0;
      game.isSecondPage = false;
      game.infoText = title;
      GameCanvas.dialogLines = GameCanvas.wrapText(caption, 180);
      if (imageKey == null) {
         game.imageA = null;
      } else {
         game.imageA = GameCanvas.loadImage(imageKey, 1, null);
      }
      GameCanvas.isLeftAligned = isLeftAligned;
      GameCanvas.screenState = 10;
      setState(4);
   }

   void showImageDialog(String title, String caption, String img0, String img1, int speaker) {
      if (title != null && title.equals("奇奇")
            && GameCanvas.cropTypeIndex == 1) {
         title = "暖暖";
         img0 = "nuan";
      }
      game.dialogIndex = 0;
      game.subState = 0;
      game.charIndex = 0;
      game.isSecondPage = false;
      game.infoText = title;
      GameCanvas.dialogLines = GameCanvas.wrapText(caption, 185);
      if (img0 == null) {
         game.imageA = null;
         game.imageC = null;
      } else {
         game.imageA = GameCanvas.loadImage(img0, 1, null);
         game.imageC = GameCanvas.loadImage(img0 + "_d", 1, null);
      }
      if (img1 == null) {
         game.imageB = null;
         game.imageD = null;
      } else {
         game.imageB = GameCanvas.loadImage(img1, 1, null);
         game.imageD = GameCanvas.loadImage(img1 + "_d", 1, null);
      }
      GameCanvas.twoPortraits = true;
      game.speaker = speaker;
      GameCanvas.screenState = 10;
      setState(4);
   }

   void showCaption(String text, int duration, boolean closable, boolean skippable) {
      GameCanvas.previousState = GameCanvas.screenState;
      game.timeLimit = duration;
      game.elapsedTicks = 0;
      game.allowSkip = skippable;
      GameCanvas.dialogTexts = GameCanvas.wrapText(text, 200);
      game.captionPanel = new Menu(null, GameCanvas.dialogTexts, 8,
            (320 - 17 * GameCanvas.dialogTexts.length) / 2,
            GameCanvas.dialogTexts.length, 1, GameCanvas.panelWidth - 32);

      if (duration == 0) {
         game.captionPanel.centered = true;
      }

      game.captionPanel.closable = closable;
      game.captionPanel.cancelable = false;
      game.captionPanel.active = true;
      game.captionPanel.layout();
      game.captionPanel.build();
      game.captionPanel.arrange();
      GameCanvas.screenState = 11;
      dialogOpen = true;
      setState(4);
   }

   void moveActor(GameActor actor, int direction, int distance, boolean mirrored) {
      actor.moveDirection = direction;
      actor.cooldown = 0;
      actor.duration = distance * game.backLayer.tileWidth / actor.stepSize;
      actor.active = true;
      actor.mirrored = mirrored;
      setState(4);
   }

   void addMoney(int delta, boolean flag) {
      game.coins += delta;
      setVar("money", game.coins);
      if (flag)
         showCaption("得到：" + String.valueOf(delta) + "两银子", 1000, true,
               false);
   }

   void addKeys(boolean gain, int delta, boolean show) {
      if (!gain)
         game.keyCount = game.keyCount - delta;
      else
         game.keyCount = game.keyCount + delta;
      setVar("keyNum", game.keyCount);
      if (show)
         if (gain)
            showCaption("得到：" + String.valueOf(delta) + "把钥匙", 1000, true,
                  false);
         else
            showCaption("失去：" + String.valueOf(delta) + "把钥匙", 1000, true,
                  false);
   }

   GameActor addActor(String label, int kind, int direction, String tooltip,
         int x, int y, int typeCode, boolean autoPlay) {
      setState(4);
      GameActor actor = new GameActor(kind);
      if (direction < 4)
         actor.direction = (byte) direction;
      else {
         actor.setAction(direction);
         actor.direction = -1;
      }
      actor.label = label;
      if (tooltip != null && !tooltip.equals("")) {
         actor.tooltip = tooltip;
      }
      actor.posX = x;
      actor.posY = y;
      actor.typeCode = (byte) typeCode;
      if (actor.typeCode == 1 || actor.typeCode == 6 || actor.typeCode == 9
            || actor.typeCode == 10) {
         actor.boundsX = actor.posX;
         actor.boundsY = actor.posY;
      }
      if (actor.typeCode == 6 || actor.typeCode == 9 || actor.typeCode == 10) {
         actor.tickCounter = 20;
         actor.stepSize = 2;
      }
      if (hasSnapshot && actor.overlapsRect(game.heroX, game.heroY,
            GameCanvas.player.sheet.frameWidth,
            GameCanvas.player.sheet.frameHeight)) {
         actor.posY += game.backLayer.tileHeight;
         if (!game.canMove(actor)) {
            actor.posY -= game.backLayer.tileHeight * 2;
         }
         if (!game.canMove(actor)) {
            actor.posX += game.backLayer.tileWidth;
         }
         if (!game.canMove(actor)) {
            actor.posX -= game.backLayer.tileWidth * 2;
         }
      }
      GameCanvas.sprites.addElement(actor);
      actor.index = GameCanvas.sprites.size() - 1;
      setState(3);
      return actor;
   }

   void removeActor(String name) {
      game.blockedByNpc = false;
      for (int j = 1; j < GameCanvas.sprites.size(); j++) {
         GameActor actor = (GameActor) GameCanvas.sprites.elementAt(j);
         if (actor.label.equals(name)) {
            GameCanvas.sprites.removeElementAt(j);
            for (int k = 0; k < GameCanvas.sprites.size(); k++) {
               GameActor other = (GameActor) GameCanvas.sprites.elementAt(k);
               if (actor.spriteId == other.spriteId)
                  return;
            }
            GameCanvas.cache.remove(GameActor.sheetNames[actor.spriteId]);
            actor.release();
         }
      }
   }

   void changeSkill(byte type, byte skill, boolean learn) {
      if (learn)
         game.battle.learnSkill(type, skill, false);
      else
         game.battle.forgetSkill(type, skill);
   }

   void addItem(int item, int count, boolean flag) {
      if (item >= 0 && item < 3) {
         GameCanvas.seedCounts[item] = GameCanvas.seedCounts[item] + count;
         if (GameCanvas.seedCounts[item] > 99) {
            count = count - (GameCanvas.seedCounts[item] - 99);
            GameCanvas.seedCounts[item] = 99;
         }
         if (flag)
            showCaption("得到：" + GameCanvas.seedNames[item] + count + "个",
                  1000, true, false);
      } else if (item == 3) {
         GameCanvas.wateringCanCount = GameCanvas.wateringCanCount + count;
         if (flag)
            showCaption("得到：" + "水壶" + count + "个", 1000, true, false);
      } else if (item == 4) {
         GameCanvas.shovelCount = GameCanvas.shovelCount + count;
         if (flag)
            showCaption("得到：" + "铁铲" + count + "个", 1000, true, false);
      } else if (item == 5) {
         GameCanvas.pesticideCount = GameCanvas.pesticideCount + count;
         if (GameCanvas.pesticideCount > 99) {
            count = count - (GameCanvas.pesticideCount - 99);
            GameCanvas.pesticideCount = 99;
         }
         if (flag)
            showCaption("得到：" + "除草剂" + count + "瓶", 1000, true, false);
      } else if (item == 6) {
         GameCanvas.fertilizerCount = GameCanvas.fertilizerCount + count;
         if (GameCanvas.fertilizerCount > 99) {
            count = count - (GameCanvas.fertilizerCount - 99);
            GameCanvas.fertilizerCount = 99;
         }
         if (flag)
            showCaption("得到：" + "肥料" + count + "袋", 1000, true, false);
      } else if (item == 7) {
         GameCanvas.insecticideCount = GameCanvas.insecticideCount + count;
         if (GameCanvas.insecticideCount > 99) {
            count = count - (GameCanvas.insecticideCount - 99);
            GameCanvas.insecticideCount = 99;
         }
         if (flag)
            showCaption("得到：" + "杀虫剂" + count + "瓶", 1000, true, false);
      }
   }

   void addCollectible(int index, int amount, boolean show) {
      if (index >= 0 && index < GameCanvas.itemCounts.length) {
         GameCanvas.itemCounts[index] += amount;
         if (show)
            showCaption("得到：" + GameCanvas.itemNames[index], 1000, true, false);
      }
   }

   void setSlot(int kind, int slot, int value, boolean flag) {
      if (value >= 0 && value < GameCanvas.itemCounts.length) {
         GameCanvas.itemSlots[kind][slot] = (byte) value;
         GameCanvas.applyItemEffect(kind, value, 1);
         if (flag)
            showCaption(GameCanvas.slotPrefixes[kind] + "得到："
                  + GameCanvas.itemNames[value], 1000, true, false);
      }
   }

   void setPosition(int x, int y, int z) {
      game.targetX = x;
      game.targetY = y;
      game.targetZ = z;
      GameCanvas.screenState = 23;
      setState(4);
   }

   // 按名称查找npc
   GameActor findActor(String name) {
      if (name == null) {
         return null;
      }
      for (int j = 0; j < GameCanvas.sprites.size(); j++) {
         if (((GameActor) GameCanvas.sprites.elementAt(j)).label.equals(name)) {
            return (GameActor) GameCanvas.sprites.elementAt(j);
         }
      }
      return null;
   }

   void updateParty(int index, boolean join) {
      if (join) {
         MenuItem item = new MenuItem();
         item.itemId = index;
         GameCanvas.partyMembers.addElement(item);
         if (GameCanvas.battleParty.size() < 3) {
            GameCanvas.battleParty.addElement(item);
         }
      } else {
         for (int k = 0; k < GameCanvas.partyMembers.size(); k++) {
            if (((MenuItem) GameCanvas.partyMembers.elementAt(k)).itemId == index)
               GameCanvas.partyMembers.removeElementAt(k--);
         }
         for (int k = 0; k < GameCanvas.battleParty.size(); k++) {
            if (((MenuItem) GameCanvas.battleParty.elementAt(k)).itemId == index)
               GameCanvas.battleParty.removeElementAt(k--);
         }
      }
   }

   void repeatStep(int direction, int steps) {
      for (int j = 0; j < steps; j++)
         game.growCharacter(direction);
   }
}
