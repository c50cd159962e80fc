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
 * 1 每层的初始编号为00 2 每次生成的ID为已存储的ID中最大ID自增1<br>
 * 3 每层长度为2 4 层级数无限<br>
 * 5 树根为00 6 ID中无分隔符<br>
 * <br>
 * eg:000001
 */
public final class TreeIdGenerator_2C {
	private static final Logger log = Logger.getLogger(TreeIdGenerator_2C.class);

	private static final String ROOT_NODE_ID = "00"; //树根编号
	private static final String START_NUM_PER_LEVEL = "00"; //每层的初始计数ID	
	private static final int MAX_LENGTH_PER_LEVEL = 2; //单级最大计数长度

	private Set<String> idSet = new HashSet<String>();

	/**
	 * 构造函数.创建ID生成器.
	 * 
	 * @param idSet
	 *            已存储ID集合
	 */
	public TreeIdGenerator_2C(Set<String> idSet) {
		if (idSet != null) {
			this.idSet = idSet;
		}
	}

	/**
	 * 基于父ID,产生本级的新ID
	 * 
	 * @param pid
	 *            父ID
	 * @return 本级的新ID.eg:000001
	 */
	public String createCurrentIdByPID(String pid) {
		// Null is returned when no IDs are stored or the parent is blank. Otherwise the parent
		// length must be a multiple of 2.
		if (idSet.isEmpty() || StringUtils.isBlank(pid)){
			return null;
		}
		// 父ID长度须为单级长度的倍数
		if (pid.length() % MAX_LENGTH_PER_LEVEL != 0) {
			log.error(pid + "和本生成器的规则不符(除分隔符外,长度为" + MAX_LENGTH_PER_LEVEL + "的倍数)或传入分隔符与已知ID的分隔符不一致.生成失败！");
			return null;
		}
		// 提取本父级ID(不含子级)所有子
		List<String> temp = new ArrayList<String>();
		Iterator<String> iterator = idSet.iterator();
		
		while (iterator.hasNext()) {
			String id = iterator.next();
			// Direct children are exactly 2 characters longer, e.g. "00" has the children "0000"
			// and "0001".
			if (id.startsWith(pid) && (id.length() == pid.length() + (MAX_LENGTH_PER_LEVEL))) {
				temp.add(id);
			}
		}
		if (temp.isEmpty()) {// 该父ID下无子ID
			// The first child ends in "00", not "01", so "00" gives "0000".
			return pid + START_NUM_PER_LEVEL; // 本级ID=父id+该级初始数字
		} else {// 该父ID下存在子ID,取最大的
			String curMaxID = Collections.max(temp);
			return nextID(curMaxID);
		}
	}

	/**
	 * 基于本级最大的ID,获得本级下一个新ID(仅末2位自增,到达上限时返回null)
	 * 
	 * @param speID
	 *            本级最大的ID
	 * @return 本级下一个新ID
	 */
	private String nextID(String speID) {
		// Only the last 2 characters are incremented and zero-padded. For example "0005" gives
		// "0006", and "0009" gives "0010".
		int from = speID.length() - MAX_LENGTH_PER_LEVEL;
		String last2 = speID.substring(from);
		Integer nextNum = Integer.valueOf(last2) + 1; // 取末2位自增1
		// A tail of 98 gives 99, and a tail of 99 gives null. So 99 is the highest suffix
		// produced, counting from "00".
		if (nextNum > 99) {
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

	public String getRootId() {
		return ROOT_NODE_ID;
	}
}
