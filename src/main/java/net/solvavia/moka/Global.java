/*
 * Keeps one static list of string literals shared across the program; init empties it, so each new
 * run starts with no literals.
 */
package net.solvavia.moka;

import java.util.ArrayList;

/**
 * ソース全体で共有するデータ
 */
class Global{
	/** ソース中にある文字列リテラルをリストアップしたもの */
	public static ArrayList<String> stringLiteralList;

	static{
		stringLiteralList = new ArrayList<String>();
	}
	private Global(){
		// 何もしない
	}

	public final static void init(){
		stringLiteralList.clear();
	}
}
