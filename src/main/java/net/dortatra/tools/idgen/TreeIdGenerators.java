/*
 * Builds the next ID in a tree of four-digit levels from a set of known IDs, with a settable
 * separator that is empty by default. An empty set yields the root 1000. Otherwise the direct
 * children of the parent are gathered, or every four-character ID when the parent is blank. The
 * greatest of them goes to nextID for incrementing, or the level starts at 0001 when there are
 * none.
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
 * 5 树根为1000 6 ID中默认无分隔符,若指定分隔符,则ID为XXXX(父)-XXXX(子) <br>
 * <br>
 * eg:1000-0001-0001
 */
public final class TreeIdGenerators {
	private static final Logger log = Logger.getLogger(TreeIdGenerators.class);

	/** 树型ID生成器基本属性 **/
	private static final String INIT_NODE_ID = "1000"; //默认开始编号[树根编号]		
	private static final String START_NUM_PER_LEVEL = "0001"; //每层的初始计数ID	
	private static final int MAX_LENGTH_PER_LEVEL = 4; //单级最大计数长度

	/** 可变属性 **/
	private String separator = ""; //分隔符

	private Set<String> idSet = new HashSet<String>();

	/**
	 * 测试
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		Set<String> set = new HashSet<String>();
		set.add("1000");
		set.add("1029");
		set.add("1000-0002");

		TreeIdGenerators ig = new TreeIdGenerators(set);
		ig.setSepatator("-");
		String test = "1000-0002";
		System.out.println(ig.createCurrentIdByPID(test));
	}

	/**
	 * 构造函数.创建ID生成器.
	 * 
	 * @param idSet
	 *            已存储ID集合
	 */
	public TreeIdGenerators(Set<String> idSet) {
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
		// An empty set yields 1000 whatever pid is, including a non-blank pid.
		if (idSet.isEmpty()){
			return INIT_NODE_ID;
		}

		// 将传入的pid转成未分割之前的,用于识别规则.eg:1000-0003 ->10000003 eg:1000->1000
		if (StringUtils.isNotBlank(pid) && pid.replaceAll(getSepatator(), "").length() % MAX_LENGTH_PER_LEVEL != 0) {
			log.error(pid + "和本生成器的规则不符(除分隔符外,长度为" + MAX_LENGTH_PER_LEVEL + "的倍数)或传入分隔符与已知ID的分隔符不一致.生成失败！");
			return null;
		}

		// 提取本父级ID(不含子级)所有子
		List<String> temp = new ArrayList<String>();
		Iterator<String> iterator = idSet.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			// A blank pid asks for a top-level ID: only four-character IDs count, so main's 1000
			// and 1029 would give 1030.
			if (StringUtils.isBlank(pid)) {
				if (id.length() == MAX_LENGTH_PER_LEVEL) {
					temp.add(id);
				}
				continue;
			} else if (id.startsWith(pid) && (id.length() == pid.length() + (MAX_LENGTH_PER_LEVEL + getSepatator().length()))) {
				temp.add(id);
			}
		}

		// In main, pid 1000-0002 with separator "-" has no stored five-characters-longer child, so
		// the result is 1000-0002-0001.
		if (temp.isEmpty()) {// 该父ID下无子ID
			return pid + getSepatator() + START_NUM_PER_LEVEL; // 本级ID=父id+分隔+该级初始数字
		} else {// 该父ID下存在子ID,取最大的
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
		// As in the other four-digit levels, 9999 is the highest number; the call after it returns
		// null.
		if (nextNum >= 10000) {
			log.error("生成ID超过单级长度的最大限制(" + MAX_LENGTH_PER_LEVEL + ")");
			return null;
		}
		
		int padLength = MAX_LENGTH_PER_LEVEL - nextNum.toString().length();// 需要补0的长度

		StringBuilder sbu = new StringBuilder();
		sbu.append(speID.substring(0, from));

		for (int i = 0; i < padLength; i++) {
			sbu.append("0");
		}
		sbu.append(nextNum.toString());

		return sbu.toString();
	}

	public String getSepatator() {
		return separator;
	}

	public void setSepatator(String separator) {
		this.separator = separator;
	}
}
