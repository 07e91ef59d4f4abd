package com.cynefen.myptyoga.utils;

/** 拼音排序，指定为字母则依照字母排序 */
public interface PinyinSortAble {
	
	/** 获得当前名字的字母，字母除大小写外完全相同 */
	public String getPinyinForSort();
}
