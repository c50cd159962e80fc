/*
 * Builds the next child ID in a tree of four-digit levels from a set of already known IDs.
 * createCurrentIdByPID checks the parent ID's length and collects the known IDs exactly one level
 * below that parent. It then either starts the level at 0001 or hands the greatest child to
 * nextID, which increments its last four digits. The set is kept by reference, so IDs the caller
 * adds to it later take part in later calls, while the generator itself never adds the IDs it
 * returns.
 */
package net.dortatra.tools.idgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dortatra.tools.string.StringUtils;

import org.apache.log4j.Logger;

/**
 * 树型结构ID的生成器.<br>
 * <br>
 * <b>ID编写规则:</b><br>
 * 1 每层的初始编号为0001 2 每次生成的ID为已存储的ID中最大ID自增1<br>
 * 3 每层长度为4 4 层级数无限<br>
 * 5 树根为1000 6 ID中默认有分隔符,ID为XXXX(父)-XXXX(子) <br>
 * <br>
 * eg:1000-0001-0001
 */
public final class TreeIdGenerator {
	private static final Logger log = Logger.getLogger(TreeIdGenerator.class);

	private static final String ROOT_NODE_ID = "1000"; //树根编号
	private static final String START_NUM_PER_LEVEL = "0001"; //每层的初始计数ID	
	private static final int MAX_LENGTH_PER_LEVEL = 4; //单级最大计数长度

	private boolean isHasSeparator = true; //默认有分隔符
	private static final String SEPARATOR = "-";

	private Set<String> idSet = new HashSet<String>();

	/**
	 * 测试
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		Set<String> set = new HashSet<String>();
		set.add("1000");
		set.add("1000-0004");

		TreeIdGenerator ig = new TreeIdGenerator(set);
		ig.setHasSeparator(true);
		System.out.println(ig.createCurrentIdByPID("1000"));
	}

	/**
	 * 构造函数.创建ID生成器.
	 * 
	 * @param idSet
	 *            已存储ID集合
	 */
	public TreeIdGenerator(Set<String> idSet) {
		if (idSet != null) {
			this.idSet = idSet;
		}
	}

	/**
	 * 基于父ID,产生本级的新ID
	 * 
	 * @param pid
	 *            父ID
	 * @return 本级的新ID.eg:1000-0001-0001
	 */
	public String createCurrentIdByPID(String pid) {
		// Returns null both when no IDs are known and when pid is blank, so even the first child
		// under 1000 needs at least one stored ID.
		if (idSet.isEmpty() || StringUtils.isBlank(pid)){
			return null;
		}
		// 将传入的pid转成未分割之前的,用于识别规则.eg:1000-0003 ->10000003 eg:1000->1000
		if (pid.replaceAll(getSepatator(), "").length() % MAX_LENGTH_PER_LEVEL != 0) {
			log.error(pid + "和本生成器的规则不符(除分隔符外,长度为" + MAX_LENGTH_PER_LEVEL + "的倍数)或传入分隔符与已知ID的分隔符不一致.生成失败！");
			return null;
		}
		// 提取本父级ID(不含子级)所有子
		List<String> temp = new ArrayList<String>();
		Iterator<String> iterator = idSet.iterator();
		// 子ID比父ID多出的长度(本级计数长度,有分隔符时再加分隔符长度)
		int childLength = isHasSeparator() ? MAX_LENGTH_PER_LEVEL + getSepatator().length() : MAX_LENGTH_PER_LEVEL;
		
		while (iterator.hasNext()) {
			String id = iterator.next();
			if (id.startsWith(pid) && (id.length() == pid.length() + childLength)) {
				temp.add(id);
			}
		}
		if (temp.isEmpty()) {// 该父ID下无子ID
			if(isHasSeparator()){
				return pid + getSepatator() + START_NUM_PER_LEVEL; // 本级ID=父id+分隔+该级初始数字
			}else{// 无分隔符
				return pid + START_NUM_PER_LEVEL;
			}
			
		} else {// 该父ID下存在子ID,取最大的
			// Collections.max compares strings, but all candidates share the parent prefix and a
			// fixed-width suffix, so the numerically highest wins, e.g. 1000-0004 over 1000-0002.
			String curMaxID = Collections.max(temp);
			return nextID(curMaxID);
		}
	}

	/**
	 * 基于本级最大的ID,获得本级下一个新ID(仅末4位自增,超过单级最大长度时返回null)
	 * 
	 * @param speID
	 *            本级最大的ID
	 * @return 本级下一个新ID
	 */
	private String nextID(String speID) {
		int from = speID.length() - MAX_LENGTH_PER_LEVEL;
		String last4 = speID.substring(from);
		Integer nextNum = Integer.valueOf(last4) + 1; // 取末4位自增1
		// 9999 plus one reaches 10000, so 9999 is the last number a level can hold and the call
		// after it returns null.
		if (nextNum >= 10000) {
			log.error("生成ID超过单级长度的最大限制(" + MAX_LENGTH_PER_LEVEL + ")");
			return null;
		}
		
		// Left-pads the new number to four digits: 1000-0004 gives 5, padded to 0005, with the
		// prefix "1000-" kept as is.
		int padLength = MAX_LENGTH_PER_LEVEL - nextNum.toString().length();// 需要补0的长度

		StringBuilder sbu = new StringBuilder();
		sbu.append(speID.substring(0, from));

		for (int i = 0; i < padLength; i++) {
			sbu.append("0");
		}
		sbu.append(nextNum.toString());

		return sbu.toString();
	}

	public String getRootId() {
		return ROOT_NODE_ID;
	}

	public boolean isHasSeparator() {
		return isHasSeparator;
	}

	public void setHasSeparator(boolean isHasSeparator) {
		this.isHasSeparator = isHasSeparator;
	}

	public String getSepatator() {
		return SEPARATOR;
	}
}
