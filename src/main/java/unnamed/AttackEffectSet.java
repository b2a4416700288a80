package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The sprite of one skill effect, by effect id (the skill id). Effects 0, 3 and 28 play two
 * actions, 21 and 25 four, the rest one; effect 40 borrows effect 3's sprite.
 */
public class AttackEffectSet extends Animation {
	// .an and .p names by effect id
	static String[] sheetNames = {"fx2", "fx1", "fx1", "fx4", "fx1", "fx1", "fx1", "fx1", "fx1", "fx1", "fx1",
			"fx1", "fx1", "fx1", "fx1", "fx1", "fx1", "fx1", "fx1", "fx1", "fx1", "fx4", "fx1", "fx1", "fx1",
			"fx4", "fx1", "fx1", "fx2", "fx1", "fx1"};
	static String[] imageNames = sheetNames;
	static String[] skillNames = {"飞石", "火球", "落雷", "流星拳", "冰箭", "风刃", "地裂", "毒雾", "震击",
			"雷阵", "水弹", "火海", "光箭", "暗影", "复活", "治疗", "群疗", "鼓舞", "旋风", "雷暴", "冰封",
			"星雨", "重击", "连斩", "突刺", "天马流星拳", "飓风", "烈焰", "狂怒", "护盾", "道具"};
	static String[] skillTexts = {"投出石块，打击一个敌人", "火球打击一个敌人", "雷电劈向一个敌人",
			"拳风连击一个敌人", "冰箭刺向一个敌人", "风刃切向一个敌人", "大地裂开，打击全部敌人", "毒雾笼罩一个敌人",
			"震击一个敌人", "雷阵打击全部敌人", "水弹打击一个敌人", "火海吞没全部敌人", "光箭射向一个敌人",
			"暗影缠住一个敌人", "复活一名倒下的同伴", "恢复一名同伴的生命", "恢复全部同伴的生命", "提升一名同伴的攻击",
			"旋风卷起一个敌人", "雷暴打击全部同伴以外的敌人", "冰封全部敌人", "星雨落向全部敌人", "重击一个敌人",
			"连斩一个敌人", "突刺一个敌人", "流星般的拳头砸向敌人", "飓风卷起一个敌人", "烈焰焚烧一个敌人",
			"狂怒攻击一个敌人", "护住自己", "使用道具"};

	public AttackEffectSet(int effect, int unused) {
		super(effect);
		load(sheetNames[effect], imageNames[effect], null);
		setAction(0);
	}

	void draw(Graphics g) {
		drawFrame(g, state, frameIndex, posX, posY);
	}
}
