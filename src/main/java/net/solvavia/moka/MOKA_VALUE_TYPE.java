/*
 * Defines the integer type codes stored in MokaValue.type, numbered 1 through 11, plus two lookup
 * tables indexed directly by those codes. Both tables hold 13 slots: slot 0 and slot 12 carry
 * error or null entries around the real codes. A code outside 0–12 would index past the tables, so
 * any new type code must extend both tables in step.
 */
package net.solvavia.moka;

import java.util.ArrayList;
import java.util.HashMap;

public class MOKA_VALUE_TYPE{
	/**
	 * The private constructor keeps this class a holder of constants that is never instantiated.
	 */
	private MOKA_VALUE_TYPE(){;}

	public final static int VOID = 1;

	public final static int NULL = 2;

	/** 符号付き整数値（基本操作はすべて long） */
	public final static int INTEGER = 3;

	/** 実数（基本操作はすべて double） */
	public final static int REAL = 4;

	/** 文字列 */
	public final static int STRING = 5;

	/** 真偽値 */
	public final static int BOOLEAN = 6;

	/** Moka関数へのリンク */
	public final static int FUNCTION = 7;

	/** ビルトイン関数 */
	public final static int BUILT_IN_FUNC = 8;

	/** 配列 - ArrayList(MokaValue)の格納 */
	public final static int ARRAY = 9;

	/** 辞書配列 - HashMap(String, MokaValue)の格納 */
	public final static int DIC = 10;

	/** Javaオブジェクト */
	public final static int JAVA_OBJECT = 11;

	/* ---------------------------------------------------------------------- */

	/**
	 * MokaValueの型を文字列に変換する
	 * MokaValue.typeから取得した値を渡すこと
	 */
	static final String[] TYPE_STRING = {
		"Error",				//                  0
		"void",					// MOKA_VALUE_TYPE: 1
		"null",					//                  2
		"Integer",				//                  3
		"Real",					//                  4
		"String",				//                  5
		"Boolean",				//                  6
		"Function",				//                  7
		"Function",				//                  8
		"Array",				//                  9
		"Dictionary",			//                 10
		"JavaObject",			//                 11
		"Error",				//                 12
		};

	/**
	 * Gives the Java class behind each type code. NULL has no class, and FUNCTION and
	 * BUILT_IN_FUNC map to different classes even though TYPE_STRING names both "Function".
	 */
	static final Class<?>[] TYPE_CLASS = {
		null,					//                  0
		void.class,				// MOKA_VALUE_TYPE: 1
		null,					//                  2
		long.class,				//                  3
		double.class,			//                  4
		String.class,			//                  5
		boolean.class,			//                  6
		FunctionCode.class,		//                  7
		MokaFunction.BuiltInFunction.class,//            8
		ArrayList.class,		//                  9
		HashMap.class,			//                 10
		Object.class,			//                 11
		null,					//                 12
		};
}
