/*
 * Hands out random ints that are never zero and never repeated in this JVM, redrawing until a
 * value is missing from a static history list; main draws 5000 of them and counts the duplicates.
 */
package net.dortatra.tools.idgen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;

public class SimpleIdRandom{
	
	private static final Logger log = Logger.getLogger(SimpleIdRandom.class);
	private static List<Integer> hisRandomList = new ArrayList<Integer>();
	
	public static int getRandom() {
		int random;
		// The empty loop body is intended: the condition itself draws each new value and loops
		// until isRepeat accepts it.
		while(isRepeat(random = RandomUtils.nextInt())){
		}
		hisRandomList.add(random);
		return random;
	}
	
	private static boolean isRepeat(int random){
		if(random == 0){
			return true;
		}
		if(hisRandomList.size() == 0){
			return false;
		}
		return hisRandomList.contains(random);
	}
	
	private static List<Integer> delRepeat(int[] arr){
		log.debug("未去重之前的数量:"+arr.length);
		List<Integer> list = new LinkedList<Integer>();
		// Sorts the caller's array in place, then keeps each value unequal to its left neighbour,
		// so sorted {3,5,5} yields [5,3].
		Arrays.sort(arr);
		for (int i = (arr.length - 1); i > 0; i--) {
			if(arr[i] != arr[i-1]){
				list.add(arr[i]);
			}
		}
		list.add(arr[0]);
		log.debug("去重之后的数量:"+list.size()+",共去除"+(arr.length - list.size())+"个重复数字\n");
		return list;
	}
	
	public static void main(String[] args) {
		int[] arr = new int[5000];
        for (int i = 0; i < 5000; i++) {
        	int value = SimpleIdRandom.getRandom();
        	arr[i] = value;
        }
        System.out.println("去重");
        delRepeat(arr);
	}
}
