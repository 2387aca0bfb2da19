import java.util.Hashtable;

/**
 * The game's string tables, looked up by GameUtil.loadStrings as "STR_" + the file name's stem.
 */
public final class StringResources {
	private static final Hashtable tables = new Hashtable();

	static {
		// Each label says what its key does where the command is shown: cmdSelect is the right key
		// (back) in menus, cmdNext and cmdMenu the left key (confirm), cmdSound the right key in
		// play (menu), cmdHelp the left key in play (fire), cmdAbout the left key on an offer (buy).
		tables.put("STR_COMMAND_LABELS", new String[] {
				"返回", "返回", "确定", "确定", "菜单", "震动", "射击", "购买", "退出", "保存", "读取", "重试"});
		tables.put("STR_HIGH_SCORES", new String[] {
				"高分榜", "第一名", "第二名", "第三名", "玩家"});
		tables.put("STR_LOADING_MESSAGES", new String[] {
				"提示：按5键或左软键射击。",
				"提示：拾取金币和宝石可以得分。",
				"提示：炸弹能伤害屏幕上所有的敌人。",
				"提示：走到地图的顶端就能过关。"});
		tables.put("STR_GAME_MESSAGES", new String[] {
				"正在载入……", "暂停", "继续游戏", "声音", "震动", "退出", "开", "关", "是", "否",
				"声音已打开", "声音已关闭", "你阵亡了！", "本局结束！", "警告！强敌出现！", "", "", "", "",
				"方向键移动，5键或左软键射击，右软键打开菜单。",
				"消灭敌人可以得分。",
				"被敌人的子弹击中会减少生命值。",
				"金币可以得分。",
				"宝石比金币更值钱。",
				"红心可以恢复生命值。",
				"钥匙带来奖励分数，过关后保留。",
				"炸弹会伤害屏幕上所有的敌人。",
				"拾取弹药后会换上更强的武器。",
				"这一关有强大的敌人，小心！",
				"生命值不足！可以在商店购买幸运符。",
				"重新开始", "商店", "幸运符", "爆裂弓", "火箭筒"});
		tables.put("STR_MAIN_MENU", new String[] {
				"新游戏", "继续游戏", "积分模式", "退出", "得分：", "成绩上传失败", "玩家："});
	}

	public static final String[] lookup(String name) {
		return (String[]) tables.get(name);
	}
}
