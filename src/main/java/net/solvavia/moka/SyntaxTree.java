/*
 * Root of a parsed script: the global block, plus functions kept in a list and found by name
 * through an index map.
 */
package net.solvavia.moka;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 構文木. グローバルブロックと関数の一覧を持つ
 */
class SyntaxTree{
	public Block globalBlock;

	/** 関数名と、functionListでの位置 */
	public HashMap<String, Integer> funcNumMap;

	public ArrayList<FunctionData> functionList;

	public SyntaxTree(){
		globalBlock = null;
		funcNumMap = new HashMap<String, Integer>();
		functionList = new ArrayList<FunctionData>();
	}
}
