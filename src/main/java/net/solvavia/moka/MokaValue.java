/*
 * Holds one script value as a type code plus three slots: intValue for integers, booleans and
 * function numbers, realValue for reals, and obj for strings, lists, maps and Java objects. Every
 * operator works in place: the receiver is the left operand and is overwritten with the result,
 * and the boolean return only reports whether the type combination was handled. Several operators
 * first call cast, which converts a value in place, and some also convert right_val, so the
 * caller's right operand can change too. Copying and assign duplicate the scalar slots but share
 * obj, so lists and maps stay shared between copies.
 */
package net.solvavia.moka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MokaValue {

	/**
	 * These shared constants are ordinary mutable instances, so changing one would change every
	 * holder; expandArray and getDicValue therefore store new MokaValue(VOID), not VOID itself.
	 * VOID and NULL are built with newMokaValueWithType because no constructor takes a type code.
	 */
	public static final MokaValue VOID = MokaValue.newMokaValueWithType(MOKA_VALUE_TYPE.VOID);
	public static final MokaValue NULL = MokaValue.newMokaValueWithType(MOKA_VALUE_TYPE.NULL);
	/**
	 * Booleans keep 1 or 0 in intValue; code that reads them mostly tests for nonzero.
	 */
	public static final MokaValue TRUE = new MokaValue(true);
	public static final MokaValue FALSE = new MokaValue(false);
	public static final MokaValue ZERO = new MokaValue(0L);
	public static final MokaValue ONE = new MokaValue(1L);
	public static final MokaValue MINUSONE = new MokaValue(-1L);

	// 型番号: 1=void, 2=null, 3=整数, 4=実数, 5=文字列, 6=論理値,
	// 7=Moka関数, 8=組み込み関数, 9=配列, 10=辞書, 11=Javaオブジェクト
	public int type;
	/**
	 * Only the slot that matches type is meaningful; the other slots may keep stale numbers from
	 * earlier assignments.
	 */
	public long intValue = 0; // 整数, 論理値, 関数番号
	public double realValue = 0;
	public Object obj = null; // 文字列, 配列, 辞書, Javaオブジェクト

	public boolean typelocked = false;

	/**
	 * Starts as NULL with every slot at its default; the factory methods below build on this and
	 * then overwrite type.
	 */
	public MokaValue() {
		type = MOKA_VALUE_TYPE.NULL;
	}

	public MokaValue(long val) {
		type = MOKA_VALUE_TYPE.INTEGER;
		intValue = val;
	}

	public MokaValue(double val) {
		type = MOKA_VALUE_TYPE.REAL;
		realValue = val;
	}

	public MokaValue(String val) {
		type = MOKA_VALUE_TYPE.STRING;
		obj = val;
	}

	public MokaValue(boolean val) {
		type = MOKA_VALUE_TYPE.BOOLEAN;
		if (val) {
			intValue = 1;
		} else {
			intValue = 0;
		}
	}

	public MokaValue(HashMap<String, MokaValue> val) {
		type = MOKA_VALUE_TYPE.DIC;
		obj = val;
	}

	public MokaValue(ArrayList<MokaValue> val) {
		type = MOKA_VALUE_TYPE.ARRAY;
		obj = val;
	}

	/**
	 * The function number goes in intValue, so equality and toString treat it like an integer
	 * slot.
	 */
	public static MokaValue newBuiltInFunc(int num) {
		MokaValue m = new MokaValue();
		m.type = MOKA_VALUE_TYPE.BUILT_IN_FUNC;
		m.intValue = num;
		return m;
	}

	public static MokaValue newMokaFunc(int num) {
		MokaValue m = new MokaValue();
		m.type = MOKA_VALUE_TYPE.FUNCTION;
		m.intValue = num;
		return m;
	}

	/**
	 * Each call makes a new empty list, so two results never share storage.
	 */
	public static MokaValue newArray() {
		return new MokaValue(new ArrayList<>());
	}

	public static MokaValue newDic() {
		return new MokaValue(new HashMap<>());
	}

	// コピーコンストラクタ
	public MokaValue(MokaValue mokaValue) {
		// A null source yields a NULL value instead of throwing.
		if (mokaValue == null) {
			type = MOKA_VALUE_TYPE.NULL;
			return;
		}
		// Scalars are copied, but obj is copied by reference, so a copy of an array shares its
		// list: appending through the copy shows in the original. For VOID and NULL only the type
		// is copied.
		type = mokaValue.type;
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
			case MOKA_VALUE_TYPE.BOOLEAN:
			case MOKA_VALUE_TYPE.FUNCTION:
			case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
				intValue = mokaValue.intValue;
				break;
			case MOKA_VALUE_TYPE.REAL:
				realValue = mokaValue.realValue;
				break;
			case MOKA_VALUE_TYPE.STRING:
			case MOKA_VALUE_TYPE.ARRAY:
			case MOKA_VALUE_TYPE.DIC:
			case MOKA_VALUE_TYPE.JAVA_OBJECT:
				obj = mokaValue.obj;
				break;
		}
	}

	/**
	 * Returns null for anything that is not a MokaValue, including null itself, since instanceof
	 * is false for null.
	 */
	public static MokaValue createCopy(Object val) {
		if (val instanceof MokaValue) {
			return new MokaValue((MokaValue) val);
		}
		return null;
	}

	/**
	 * The code is stored as given, without any check against the known type codes.
	 */
	public static MokaValue newMokaValueWithType(int type) {
		MokaValue m = new MokaValue();
		m.type = type;
		return m;
	}

	public static MokaValue getNewArray() {
		return new MokaValue(new ArrayList<MokaValue>());
	}

	public static MokaValue getNewDic() {
		return new MokaValue(new HashMap<String, MokaValue>());
	}

	/**
	 * Stores toAdd itself, so later changes to toAdd show inside the array. Returns false when
	 * this is not an array or when clear() has dropped the list.
	 */
	public boolean addArrayValue(MokaValue toAdd) {
		if (type == MOKA_VALUE_TYPE.ARRAY && obj != null) {
			ArrayList<MokaValue> array = array();
			array.add(toAdd);
			return true;
		}
		return false;
	}

	/**
	 * Stores a copy, so reassigning toAdd later does not reach the element; a list or map inside
	 * it is still shared, because the copy shares obj.
	 */
	public boolean addArrayValue2(MokaValue toAdd) {
		if (type == MOKA_VALUE_TYPE.ARRAY && obj != null) {
			ArrayList<MokaValue> array = array();
			array.add(new MokaValue(toAdd));
			return true;
		}
		return false;
	}

	/**
	 * For a key that exists, the stored element is overwritten in place with assign, so anyone
	 * holding that element sees the new value and toDic itself is not stored. For a new key, toDic
	 * itself becomes the entry.
	 */
	public boolean addDicValue(String key, MokaValue toDic) {
		if (type == MOKA_VALUE_TYPE.DIC && obj != null) {
			HashMap<String, MokaValue> dic = (HashMap<String, MokaValue>) obj;
			if (dic.containsKey(key)) {
				dic.get(key).assign(toDic);
			} else {
				dic.put(key, toDic);
			}
			return true;
		}
		return false;
	}

	/**
	 * Same as addDicValue, except that a new key stores a copy of toDic instead of the caller's
	 * instance.
	 */
	public boolean addDicValue2(String key, MokaValue toDic) {
		if (type == MOKA_VALUE_TYPE.DIC && obj != null) {
			HashMap<String, MokaValue> dic = (HashMap<String, MokaValue>) obj;
			if (dic.containsKey(key)) {
				dic.get(key).assign(toDic);
			} else {
				dic.put(key, new MokaValue(toDic));
			}
			return true;
		}
		return false;
	}

	/**
	 * Reading past the end grows the list, so an index is always valid afterward. The stored
	 * element itself is returned, letting callers assign into it. A negative index skips the
	 * growth, and ArrayList.get throws IndexOutOfBoundsException.
	 */
	public MokaValue getArrayValue(int index) {
		ArrayList<MokaValue> ar = (ArrayList<MokaValue>) obj;
		if (type == MOKA_VALUE_TYPE.ARRAY) {
			if (index >= ar.size()) {
				// 要素数分だけ空きを作っておく
				expandArray(ar, index);
			}
			return ar.get(index);
		} else {
			return null;
		}
	}

	/**
	 * The loop runs index - size + 1 times, leaving size equal to index + 1. Example: size 2 and
	 * index 4 gives three new VOID copies, so the size becomes 5 and index 4 exists. Each slot is
	 * a separate copy, so assigning one never affects another.
	 */
	private void expandArray(ArrayList<MokaValue> array, int index) {
		int size = array.size();
		if (size <= index) {
			for (int i = index - size; i >= 0; i--) {
				array.add(new MokaValue(MokaValue.VOID));
			}
		}
	}

	/**
	 * A missing key is created on read: a fresh VOID copy is inserted and returned. A caller that
	 * later assigns into the result therefore updates the dictionary entry, but merely looking a
	 * key up also adds it.
	 */
	public MokaValue getDicValue(String key) {
		HashMap<String, MokaValue> dic = (HashMap<String, MokaValue>) obj;
		if (type == MOKA_VALUE_TYPE.DIC) {
			MokaValue ret = dic.get(key);
			if (ret != null) {
				return dic.get(key);
			} else {
				ret = new MokaValue(MokaValue.VOID);
				addDicValue(key, ret);
				return ret;
			}
		} else {
			return null;
		}
	}

	/**********************************************************************************************
	算術演算子
	**********************************************************************************************/

	//+
	public boolean add(MokaValue right_val) {
		// int + int uses Java long addition, which wraps on overflow. int + real first turns the
		// receiver into a real: for 2 + 0.5, cast gives 2.0 and the sum is 2.5. Any numeric +
		// string turns the receiver into text and appends: 1 + "a" gives "1a".
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						intValue += right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						cast(MOKA_VALUE_TYPE.REAL);
						realValue += right_val.realValue;
						return true;
					// stringじゃないがとりあえずstringで結合しちゃう
					case MOKA_VALUE_TYPE.STRING:
						cast(MOKA_VALUE_TYPE.STRING);
						// Casting an integer to STRING always succeeds, so obj is a String here.
						// The right side is known to be STRING because of the case label.
						obj = ((String) obj).concat((String) right_val.obj);
						return true;
				}
				break;
			case MOKA_VALUE_TYPE.REAL:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						realValue += right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						realValue += right_val.realValue;
						return true;
					// stringじゃないがとりあえずstringで結合しちゃう
					case MOKA_VALUE_TYPE.STRING:
						cast(MOKA_VALUE_TYPE.STRING);
						obj = ((String) obj).concat((String) right_val.obj);
						return true;
				}
				break;
			// A string on the left accepts any right side through toString: "a" + 1 gives "a1",
			// and "a" + a two-element array gives "a[1,2,]".
			case MOKA_VALUE_TYPE.STRING:
				obj = ((String) obj).concat(right_val.toString());
				return true;
			// Appends the right list's element objects into the left list in place, so every
			// holder of the left list sees the new elements, and those elements are shared with
			// the right list.
			case MOKA_VALUE_TYPE.ARRAY:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.ARRAY:
						ArrayList<MokaValue> left = (ArrayList<MokaValue>) obj;
						ArrayList<MokaValue> right = (ArrayList<MokaValue>) right_val.obj;
						left.addAll(right);
						return true;
					case MOKA_VALUE_TYPE.STRING:
						// Array-to-string conversion uses toString, so [1] + "x" gives "[1,]x".
						cast(MOKA_VALUE_TYPE.STRING);
						obj = ((String) obj).concat((String) right_val.obj);
						return true;
				}
				break;
			// When the right side is not a string, control falls through the following cases. Each
			// repeats the same string test, so it ends at the final break and returns false.
			case MOKA_VALUE_TYPE.BOOLEAN:
				if (right_val.type == MOKA_VALUE_TYPE.STRING) {
					cast(MOKA_VALUE_TYPE.STRING);
					obj = ((String) obj).concat((String) right_val.obj);
					return true;
				}
			case MOKA_VALUE_TYPE.VOID:
				// cast has no VOID or NULL to STRING conversion, which is why these two cases
				// build the text from a literal instead of calling cast.
				if (right_val.type == MOKA_VALUE_TYPE.STRING) {
					type = MOKA_VALUE_TYPE.STRING;
					obj = "void".concat((String) right_val.obj);
					return true;
				}
			case MOKA_VALUE_TYPE.NULL:
				if (right_val.type == MOKA_VALUE_TYPE.STRING) {
					type = MOKA_VALUE_TYPE.STRING;
					obj = "null".concat((String) right_val.obj);
					return true;
				}
			case MOKA_VALUE_TYPE.FUNCTION:
			case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
			case MOKA_VALUE_TYPE.DIC:
			case MOKA_VALUE_TYPE.JAVA_OBJECT:
				// Functions, dictionaries and Java objects become text through toString before the
				// concatenation.
				if (right_val.type == MOKA_VALUE_TYPE.STRING) {
					cast(MOKA_VALUE_TYPE.STRING);
					obj = ((String) obj).concat((String) right_val.obj);
					return true;
				}
				break;
		}
		return false;
	}

	//-
	public boolean sub(MokaValue right_val) {
		// Only numeric pairs are handled; any other combination returns false and leaves both
		// operands unchanged. int - real promotes the receiver to real first.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						intValue -= right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						cast(MOKA_VALUE_TYPE.REAL);
						realValue -= right_val.realValue;
						return true;
				}
				break;
			case MOKA_VALUE_TYPE.REAL:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						realValue -= right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						realValue -= right_val.realValue;
						return true;
				}
				break;
		}
		return false;
	}

	//*
	public boolean mul(MokaValue right_val) {
		// Follows the same rules as sub; long multiplication wraps on overflow.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						intValue *= right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						cast(MOKA_VALUE_TYPE.REAL);
						realValue *= right_val.realValue;
						return true;
				}
				break;
			case MOKA_VALUE_TYPE.REAL:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						realValue *= right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						realValue *= right_val.realValue;
						return true;
				}
				break;
		}
		return false;
	}

	///
	public boolean div(MokaValue right_val) {
		// int / int is Java long division, which truncates toward zero: 7 / 2 gives 3 and -7 / 2
		// gives -3. An integer zero divisor throws ArithmeticException, while real division by
		// zero gives Infinity or NaN.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						intValue /= right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						cast(MOKA_VALUE_TYPE.REAL);
						realValue /= right_val.realValue;
						return true;
				}
				break;
			case MOKA_VALUE_TYPE.REAL:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						realValue /= right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						realValue /= right_val.realValue;
						return true;
				}
				break;
		}
		return false;
	}

	//%
	public boolean mod(MokaValue right_val) {
		// The remainder takes the sign of the dividend: -7 % 3 gives -1 and 7 % -3 gives 1.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						intValue %= right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						cast(MOKA_VALUE_TYPE.REAL);
						realValue %= right_val.realValue;
						return true;
				}
				break;
			case MOKA_VALUE_TYPE.REAL:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						realValue %= right_val.intValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						realValue %= right_val.realValue;
						return true;
				}
				break;
		}
		return false;
	}

	/**********************************************************************************************
		ビット演算子
	**********************************************************************************************/

	//|
	public boolean or(MokaValue right_val) {
		// 型変換を試みる
		if (type != MOKA_VALUE_TYPE.INTEGER) {
			// Both operands are converted in place, including the caller's right_val. For true | 2
			// the left becomes 1 and the result is 3. A real is truncated (3.9 becomes 3), and a
			// string goes through Long.decode ("0x10" becomes 16). If the left converts but the
			// right cannot, false is returned with the left already an integer.
			if (!cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		if (right_val.type != MOKA_VALUE_TYPE.INTEGER) {
			if (!right_val.cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		// 型が一致してるなら演算を実行
		if (type == MOKA_VALUE_TYPE.INTEGER && right_val.type == MOKA_VALUE_TYPE.INTEGER) {
			intValue |= right_val.intValue;
			return true;
		}
		return false;
	}

	//&
	public boolean and(MokaValue right_val) {
		// 型変換を試みる
		if (type != MOKA_VALUE_TYPE.INTEGER) {
			// Uses the same in-place conversion of both operands as or.
			if (!cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		if (right_val.type != MOKA_VALUE_TYPE.INTEGER) {
			if (!right_val.cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		// 型が一致してるなら演算を実行
		if (type == MOKA_VALUE_TYPE.INTEGER && right_val.type == MOKA_VALUE_TYPE.INTEGER) {
			intValue &= right_val.intValue;
			return true;
		}
		return false;
	}

	//^
	public boolean xor(MokaValue right_val) {
		// 型変換を試みる
		if (type != MOKA_VALUE_TYPE.INTEGER) {
			// Uses the same in-place conversion of both operands as or.
			if (!cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		if (right_val.type != MOKA_VALUE_TYPE.INTEGER) {
			if (!right_val.cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		// 型が一致してるなら演算を実行
		if (type == MOKA_VALUE_TYPE.INTEGER && right_val.type == MOKA_VALUE_TYPE.INTEGER) {
			intValue ^= right_val.intValue;
			return true;
		}
		return false;
	}

	//<<
	public boolean lshift(MokaValue right_val) {
		// 型変換を試みる
		if (type != MOKA_VALUE_TYPE.INTEGER) {
			if (!cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		if (right_val.type != MOKA_VALUE_TYPE.INTEGER) {
			if (!right_val.cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		// 型が一致してるなら演算を実行
		if (type == MOKA_VALUE_TYPE.INTEGER && right_val.type == MOKA_VALUE_TYPE.INTEGER) {
			// Java uses only the low six bits of a long shift count, so shifting by 64 leaves the
			// value unchanged and shifting by 65 shifts by 1.
			intValue <<= (int) right_val.intValue;
			return true;
		}
		return false;
	}

	//>>
	public boolean rshift(MokaValue right_val) {
		// 型変換を試みる
		if (type != MOKA_VALUE_TYPE.INTEGER) {
			if (!cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		if (right_val.type != MOKA_VALUE_TYPE.INTEGER) {
			if (!right_val.cast(MOKA_VALUE_TYPE.INTEGER)) return false;
		}
		// 型が一致してるなら演算を実行
		if (type == MOKA_VALUE_TYPE.INTEGER && right_val.type == MOKA_VALUE_TYPE.INTEGER) {
			// This is an arithmetic shift that keeps the sign: -8 >> 1 gives -4.
			intValue >>= (int) right_val.intValue;
			return true;
		}
		return false;
	}

	/**********************************************************************************************
		論理演算子
	**********************************************************************************************/

	//||
	public boolean l_or(MokaValue right_val) {
		// Both operands must already be booleans; no conversion is tried, so 1 || true returns
		// false. The result is normalized to 0 or 1.
		if (type == MOKA_VALUE_TYPE.BOOLEAN && right_val.type == MOKA_VALUE_TYPE.BOOLEAN) {
			if (intValue == 0 && right_val.intValue == 0) {
				intValue = 0;
			} else {
				intValue = 1;
			}
			return true;
		}
		return false;
	}

	//&&
	public boolean l_and(MokaValue right_val) {
		if (type == MOKA_VALUE_TYPE.BOOLEAN && right_val.type == MOKA_VALUE_TYPE.BOOLEAN) {
			if (intValue != 0 && right_val.intValue != 0) {
				intValue = 1;
			} else {
				intValue = 0;
			}
			return true;
		}
		return false;
	}

	/**********************************************************************************************
		比較演算子
	**********************************************************************************************/

	//<
	public boolean less(MokaValue right_val) {
		// type is switched to BOOLEAN before the inner switch, and the comparison writes 0 or 1
		// into intValue. If the right type is not numeric, the original type is restored, so a
		// failed compare leaves the value as it was. Mixed pairs compare as double: 3 < 3.5 is
		// true.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				type = MOKA_VALUE_TYPE.BOOLEAN;
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (intValue < right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						if (intValue < right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
				}
				type = MOKA_VALUE_TYPE.INTEGER;
				break;
			case MOKA_VALUE_TYPE.REAL:
				// For a real receiver the result goes into intValue, while realValue keeps the old
				// number unused.
				type = MOKA_VALUE_TYPE.BOOLEAN;
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (realValue < right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						if (realValue < right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
				}
				type = MOKA_VALUE_TYPE.REAL;
				break;
		}
		return false;
	}

	//<=
	public boolean lessEq(MokaValue right_val) {
		// Same pattern as less, with <= in place of <.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				type = MOKA_VALUE_TYPE.BOOLEAN;
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (intValue <= right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						if (intValue <= right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
				}
				type = MOKA_VALUE_TYPE.INTEGER;
				break;
			case MOKA_VALUE_TYPE.REAL:
				type = MOKA_VALUE_TYPE.BOOLEAN;
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (realValue <= right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						if (realValue <= right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
				}
				type = MOKA_VALUE_TYPE.REAL;
				break;
		}
		return false;
	}

	//>
	public boolean great(MokaValue right_val) {
		// Same pattern as less, with > in place of <.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				type = MOKA_VALUE_TYPE.BOOLEAN;
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (intValue > right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						if (intValue > right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
				}
				type = MOKA_VALUE_TYPE.INTEGER;
				break;
			case MOKA_VALUE_TYPE.REAL:
				type = MOKA_VALUE_TYPE.BOOLEAN;
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (realValue > right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						if (realValue > right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
				}
				type = MOKA_VALUE_TYPE.REAL;
				break;
		}
		return false;
	}

	//>=
	public boolean greatEq(MokaValue right_val) {
		// Same pattern as less, with >= in place of <.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				type = MOKA_VALUE_TYPE.BOOLEAN;
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (intValue >= right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						if (intValue >= right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
				}
				type = MOKA_VALUE_TYPE.INTEGER;
				break;
			case MOKA_VALUE_TYPE.REAL:
				type = MOKA_VALUE_TYPE.BOOLEAN;
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (realValue >= right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						if (realValue >= right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
				}
				type = MOKA_VALUE_TYPE.REAL;
				break;
		}
		return false;
	}

	//== 論理値を返す
	public boolean equalValue(MokaValue right_val) {
		// キャストできるときは同じ型以外でも等しくなり得る
		switch (type) {
			// This is loose equality and always returns true; the answer is left in intValue and
			// the receiver becomes BOOLEAN at the end. Pairs not listed, such as an integer
			// against a boolean, compare as unequal.
			case MOKA_VALUE_TYPE.VOID:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.VOID:
						intValue = 1;
						break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.NULL:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.NULL:
						intValue = 1;
						break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.INTEGER:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (intValue == right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					case MOKA_VALUE_TYPE.REAL:
						if (intValue == right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					case MOKA_VALUE_TYPE.STRING:
						// The number is turned into text and compared as strings, so 10 == "10" is
						// true but 10 == "010" is false, and 1.0 == "1" is false because the real
						// prints as "1.0".
						if (cast(MOKA_VALUE_TYPE.STRING) && obj.equals(right_val.obj)) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.REAL:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.INTEGER:
						if (realValue == right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					case MOKA_VALUE_TYPE.REAL:
						if (realValue == right_val.realValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					case MOKA_VALUE_TYPE.STRING:
						if (cast(MOKA_VALUE_TYPE.STRING) && obj.equals(right_val.obj)) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.STRING:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.STRING:
						if (obj.equals(right_val.obj)) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					default:
						// Converts the caller's right operand to a string in place. VOID and NULL
						// cannot become strings, so "null" == null compares unequal.
						if (right_val.cast(MOKA_VALUE_TYPE.STRING) && obj.equals(right_val.obj)) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
				}
				break;
			case MOKA_VALUE_TYPE.BOOLEAN:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.BOOLEAN:
						if (intValue == right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					case MOKA_VALUE_TYPE.STRING:
						// The right string is changed into a boolean only when it reads exactly
						// "true" or "false"; any other text compares unequal and is left as a
						// string.
						if (right_val.cast(MOKA_VALUE_TYPE.BOOLEAN)) {
							if (intValue == right_val.intValue) {
								intValue = 1;
							} else {
								intValue = 0;
							}
						} else {
							intValue = 0;
						}
						break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.FUNCTION:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.FUNCTION:
						if (intValue == right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
						if (intValue == right_val.intValue) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.DIC:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.DIC:
					// 参照が等しい場合true, 違う場合false
					{
						// Two dictionaries are equal only when they are the same map object, not
						// maps with equal contents.
						if (obj == right_val.obj) {
							intValue = 1;
						} else {
							intValue = 0;
						}
					}
					break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.ARRAY:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.ARRAY:
					{
						if (obj == right_val.obj) {
							intValue = 1;
						} else {
							intValue = 0;
						}
					}
					break;
					default:
						intValue = 0;
						break;
				}
				break;
			case MOKA_VALUE_TYPE.JAVA_OBJECT:
				switch (right_val.type) {
					case MOKA_VALUE_TYPE.JAVA_OBJECT:
					{
						if (obj == right_val.obj) {
							intValue = 1;
						} else {
							intValue = 0;
						}
					}
					break;
					default:
						intValue = 0;
						break;
				}
				break;
		}
		// A receiver whose type code matches no case keeps its old intValue, which is then read as
		// a boolean.
		type = MOKA_VALUE_TYPE.BOOLEAN;
		return true;
	}

	//!=
	public boolean notEqual(MokaValue right_val) {
		// Relies on equalValue leaving the receiver as a boolean so that u_not can flip it. The
		// returned b comes from equalValue, which is always true.
		boolean b = equalValue(right_val);
		u_not();
		return b;
	}

	//=== 論理値を返す
	public boolean tEqual(MokaValue right_val) {
		// Strict equality never converts: values of different types are unequal, so 1 === 1.0 is
		// false while 1 == 1.0 is true.
		if (type == right_val.type) {
			switch (type) {
				case MOKA_VALUE_TYPE.VOID:
					intValue = 1;
					break;
				case MOKA_VALUE_TYPE.NULL:
					intValue = 1;
					break;
				case MOKA_VALUE_TYPE.INTEGER:
					if (intValue == right_val.intValue) {
						intValue = 1;
					} else {
						intValue = 0;
					}
					break;
				case MOKA_VALUE_TYPE.REAL:
					if (realValue == right_val.realValue) {
						intValue = 1;
					} else {
						intValue = 0;
					}
					break;
				case MOKA_VALUE_TYPE.STRING:
					if (obj.equals(right_val.obj)) {
						intValue = 1;
					} else {
						intValue = 0;
					}
					break;
				case MOKA_VALUE_TYPE.BOOLEAN:
					if (intValue == right_val.intValue) {
						intValue = 1;
					} else {
						intValue = 0;
					}
					break;
				case MOKA_VALUE_TYPE.FUNCTION:
					if (intValue == right_val.intValue) {
						intValue = 1;
					} else {
						intValue = 0;
					}
					break;
				case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
					if (intValue == right_val.intValue) {
						intValue = 1;
					} else {
						intValue = 0;
					}
					break;
				case MOKA_VALUE_TYPE.ARRAY:
				case MOKA_VALUE_TYPE.DIC:
				case MOKA_VALUE_TYPE.JAVA_OBJECT:
					if (obj == right_val.obj) {
						intValue = 1;
					} else {
						intValue = 0;
					}
					break;
				default:
					// This path returns false without setting type, so the receiver keeps its old
					// type.
					System.out.println("到達不能なはずのコード");
					return false;
			}
		} else {
			intValue = 0;
		}
		type = MOKA_VALUE_TYPE.BOOLEAN;
		return true;
	}

	//!==
	public boolean notTEqual(MokaValue right_val) {
		// If tEqual returns false, the receiver is not a boolean, so u_not leaves it unchanged.
		boolean b = tEqual(right_val);
		u_not();
		return b;
	}


	/**********************************************************************************************
		代入演算子
	**********************************************************************************************/
	public final void assign(MokaValue right_val) {
		// A null source only changes type, so the old numeric slots remain but are not read for
		// NULL.
		if (right_val == null) {
			type = MOKA_VALUE_TYPE.NULL;
			return;
		}
		// obj is cleared first, so a number assigned over a string or array does not keep the old
		// reference alive. For VOID and NULL sources only the type changes.
		obj = null; //gc 値クリアしておく
		type = right_val.type;
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
			case MOKA_VALUE_TYPE.BOOLEAN:
			case MOKA_VALUE_TYPE.FUNCTION:
			case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
				intValue = right_val.intValue;
				break;
			case MOKA_VALUE_TYPE.REAL:
				realValue = right_val.realValue;
				break;
			case MOKA_VALUE_TYPE.STRING:
			case MOKA_VALUE_TYPE.ARRAY:
			case MOKA_VALUE_TYPE.DIC:
			case MOKA_VALUE_TYPE.JAVA_OBJECT:
				// 値（参照）のコピーだけだ！
				obj = right_val.obj;
				break;
		}
	}

	public final void assign(long val) {
		type = MOKA_VALUE_TYPE.INTEGER;
		intValue = val;
		obj = null; //gc
	}

	public final void assign(double val) {
		type = MOKA_VALUE_TYPE.REAL;
		realValue = val;
		obj = null; //gc
	}

	public final void assign(String val) {
		type = MOKA_VALUE_TYPE.STRING;
		obj = val;
	}

	public final void assign(ArrayList<MokaValue> val) {
		type = MOKA_VALUE_TYPE.ARRAY;
		obj = val;
	}

	public final void assign(HashMap<String, MokaValue> val) {
		type = MOKA_VALUE_TYPE.DIC;
		obj = val;
	}

	public final void assign(boolean val) {
		type = MOKA_VALUE_TYPE.BOOLEAN;
		if (val) {
			intValue = 1;
		} else {
			intValue = 0;
		}
		obj = null; //gc
	}

	/**
	 * The value is stored without normalizing, so 5 stays 5; u_not, getBoolValue and toString
	 * treat any nonzero value as true.
	 */
	public final void assignBoolean(long val) {
		type = MOKA_VALUE_TYPE.BOOLEAN;
		intValue = val;
		obj = null; //gc
	}

	public final void assignMFunc(int val) {
		type = MOKA_VALUE_TYPE.FUNCTION;
		intValue = val;
		obj = null; //gc
	}

	public final void assignBFunc(int val) {
		type = MOKA_VALUE_TYPE.BUILT_IN_FUNC;
		intValue = val;
		obj = null; //gc
	}

	/**
	 * The parameter shadows the field, so this.obj is required.
	 */
	public final void assignJClass(Object obj) {
		type = MOKA_VALUE_TYPE.JAVA_OBJECT;
		this.obj = obj;
	}


	/**********************************************************************************************
		単項演算子
	**********************************************************************************************/

	//-
	public boolean u_neg() {
		// Negating Long.MIN_VALUE wraps back to itself. Other types are converted in place first:
		// "12" gives -12, and "1.5" fails the integer cast, so the real cast gives -1.5. true
		// gives -1. VOID, NULL and arrays fail both casts and return false.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				intValue = -intValue;
				return true;
			case MOKA_VALUE_TYPE.REAL:
				realValue = -realValue;
				return true;
			default:
				if (cast(MOKA_VALUE_TYPE.INTEGER)) {
					intValue = -intValue;
					return true;
				} else if (cast(MOKA_VALUE_TYPE.REAL)) {
					realValue = -realValue;
					return true;
				} else {
					return false;
				}
		}
	}

	//+
	public boolean u_plus() {
		// Only strings are converted: "0x1F" gives 31, while "1e3" fails Long.decode and gives the
		// real 1000.0. Every other type is left as it is and returns true, including arrays.
		if (type == MOKA_VALUE_TYPE.STRING) {
			if (isIntString((String) obj)) {
				type = MOKA_VALUE_TYPE.INTEGER;
				intValue = Long.decode((String) obj);
			} else if (isRealString((String) obj)) {
				type = MOKA_VALUE_TYPE.REAL;
				realValue = Double.valueOf((String) obj);
			} else {
				return false;
			}
		}
		return true;
	}

	//!
	public boolean u_not() {
		// Any nonzero boolean becomes 0; a value that is not a boolean is left unchanged and
		// returns false.
		if (type == MOKA_VALUE_TYPE.BOOLEAN) {
			if (intValue != 0) {
				intValue = 0;
			} else {
				intValue = 1;
			}
			return true;
		}
		return false;
	}

	//~
	public boolean b_not() {
		// ~5 gives -6. A value that is not an integer is converted in place first, so ~true gives
		// -2.
		if (type == MOKA_VALUE_TYPE.INTEGER) {
			intValue = ~intValue;
			return true;
		} else if (cast(MOKA_VALUE_TYPE.INTEGER)) {
			intValue = ~intValue;
			return true;
		}
		return false;
	}



	/**********************************************************************************************
		キャスト
	**********************************************************************************************/
	public boolean cast(int toType) {
		// 運行時テストで型をチェック
		switch (type) {
			//各データ型からの型変換
			case MOKA_VALUE_TYPE.VOID:
				// cast changes this value in place and returns whether the conversion happened.
				// Every failure path returns false without touching type or the slots. VOID and
				// NULL convert only to themselves or to false.
				switch (toType) {
					case MOKA_VALUE_TYPE.VOID:
						return true;
					case MOKA_VALUE_TYPE.BOOLEAN:
						type = MOKA_VALUE_TYPE.BOOLEAN;
						intValue = 0;
						return true;
					default:
						break;
				}
				break;

			case MOKA_VALUE_TYPE.NULL:
				switch (toType) {
					case MOKA_VALUE_TYPE.NULL:
						return true;
					case MOKA_VALUE_TYPE.BOOLEAN:
						type = MOKA_VALUE_TYPE.BOOLEAN;
						intValue = 0;
						return true;
					default:
						break;
				}
				break;

			case MOKA_VALUE_TYPE.INTEGER:
				switch (toType) {
					case MOKA_VALUE_TYPE.INTEGER:
						return true;
					case MOKA_VALUE_TYPE.REAL:
						type = MOKA_VALUE_TYPE.REAL;
						// Exact for magnitudes up to 2^53; larger longs round to the nearest
						// double.
						realValue = intValue;
						return true;
					case MOKA_VALUE_TYPE.STRING:
						type = MOKA_VALUE_TYPE.STRING;
						obj = String.valueOf(intValue);
						return true;
					case MOKA_VALUE_TYPE.BOOLEAN:
						type = MOKA_VALUE_TYPE.BOOLEAN;
						if (intValue != 0) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					default:
						break;
				}
				break;

			case MOKA_VALUE_TYPE.REAL:
				switch (toType) {
					case MOKA_VALUE_TYPE.INTEGER:
						type = MOKA_VALUE_TYPE.INTEGER;
						// Java truncates toward zero: -2.7 gives -2, NaN gives 0, and out-of-range
						// values clamp to the long limits.
						intValue = (long) realValue;
						return true;
					case MOKA_VALUE_TYPE.REAL:
						return true;
					case MOKA_VALUE_TYPE.STRING:
						type = MOKA_VALUE_TYPE.STRING;
						// Uses Java's double formatting, so 2.0 becomes "2.0", not "2".
						obj = String.valueOf(realValue);
						return true;
					case MOKA_VALUE_TYPE.BOOLEAN:
						type = MOKA_VALUE_TYPE.BOOLEAN;
						if (realValue != 0) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					default:
						break;
				}
				break;

			case MOKA_VALUE_TYPE.STRING:
				switch (toType) {
					case MOKA_VALUE_TYPE.INTEGER:
						// Long.decode accepts a sign and the 0x, # and leading-0 prefixes, so
						// "010" becomes 8 and "0x10" becomes 16.
						if (isIntString((String) obj)) {
							type = MOKA_VALUE_TYPE.INTEGER;
							intValue = Long.decode((String) obj);
							return true;
						}
						break;
					case MOKA_VALUE_TYPE.REAL:
						// Double.valueOf is tried first, so "010" becomes 10.0 here even though
						// the INTEGER cast gives 8. "0x10" is not a valid double, so it falls to
						// the integer branch and becomes 16.0.
						if (isRealString((String) obj)) {
							type = MOKA_VALUE_TYPE.REAL;
							realValue = Double.valueOf((String) obj);
							return true;
						} else if (isIntString((String) obj)) {
							type = MOKA_VALUE_TYPE.REAL;
							realValue = Long.decode((String) obj);
							return true;
						}
						break;
					case MOKA_VALUE_TYPE.STRING:
						return true;
					case MOKA_VALUE_TYPE.BOOLEAN:
						// The match is exact and case-sensitive, so "True" or "1" fails.
						if (((String) obj).equals("true")) {
							type = MOKA_VALUE_TYPE.BOOLEAN;
							intValue = 1;
							return true;
						} else if (((String) obj).equals("false")) {
							type = MOKA_VALUE_TYPE.BOOLEAN;
							intValue = 0;
							return true;
						}
						break;
					default:
						break;
				}
				break;

			case MOKA_VALUE_TYPE.BOOLEAN:
				switch (toType) {
					case MOKA_VALUE_TYPE.INTEGER:
						type = MOKA_VALUE_TYPE.INTEGER;
						// Any nonzero boolean becomes exactly 1.
						if (intValue != 0) {
							intValue = 1;
						} else {
							intValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.REAL:
						type = MOKA_VALUE_TYPE.REAL;
						if (intValue != 0) {
							realValue = 1;
						} else {
							realValue = 0;
						}
						return true;
					case MOKA_VALUE_TYPE.STRING:
						type = MOKA_VALUE_TYPE.STRING;
						if (intValue != 0) {
							obj = "true";
						} else {
							obj = "false";
						}
						return true;
					case MOKA_VALUE_TYPE.BOOLEAN:
						return true;
					default:
						break;
				}
				break;

			case MOKA_VALUE_TYPE.FUNCTION:
			case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
			case MOKA_VALUE_TYPE.ARRAY:
			case MOKA_VALUE_TYPE.DIC:
			case MOKA_VALUE_TYPE.JAVA_OBJECT:
				// obj is replaced by the text, so this value drops its list or map reference,
				// although other holders keep it. A cast to any other type falls out of the switch
				// and returns false.
				if (toType == MOKA_VALUE_TYPE.STRING) {
					obj = toString();
					type = MOKA_VALUE_TYPE.STRING;
					return true;
				}
		}

		return false;
	}

	/**
	 * The conversion happens in place, so calling this on the integer 5 leaves the value
	 * permanently a boolean. -1 means the value could not be read as a boolean, for example the
	 * text "yes" or an array.
	 */
	public int getBoolValue() {
		if (cast(MOKA_VALUE_TYPE.BOOLEAN) == false) {
			return -1; // 論理値にできなければ -1
		}

		if (intValue != 0) {
			return 1;
		}

		return 0;
	}


	// ++, --演算子
	// オーバーフローはあんまし考えない。

	public boolean increment() {
		// Long overflow wraps: Long.MAX_VALUE + 1 gives Long.MIN_VALUE. Non-numeric types return
		// false unchanged.
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				++intValue;
				return true;
			case MOKA_VALUE_TYPE.REAL:
				++realValue;
				return true;
			default:
				return false;
		}
	}

	public boolean decrement() {
		switch (type) {
			case MOKA_VALUE_TYPE.INTEGER:
				--intValue;
				return true;
			case MOKA_VALUE_TYPE.REAL:
				--realValue;
				return true;
			default:
				return false;
		}
	}

	/**
	 * Any exception counts as "not an integer", for example "12.5" or "9223372036854775808", which
	 * exceeds long; that second string still passes isRealString, so u_plus makes it a real.
	 */
	static public boolean isIntString(String str) {
		try {
			Long.decode(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static public boolean isRealString(String str) {
		try {
			Double.valueOf(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String typeOf() {
		return MOKA_VALUE_TYPE.TYPE_STRING[type];
	}

	// objへの参照を外す
	public void clear() {
		// The type is kept, so an array cleared here prints "cleared array" and makes
		// addArrayValue return false.
		obj = null;
	}

	/**
	 * Assumes a STRING value; any other object in obj makes the cast throw ClassCastException.
	 */
	public String stringValue() {
		return (String) obj;
	}

	public ArrayList<MokaValue> array() {
		return (ArrayList<MokaValue>) obj;
	}

	public HashMap<String, MokaValue> dic() {
		return (HashMap<String, MokaValue>) obj;
	}

	@Override
	public String toString() {
		// Arrays print with a trailing comma ([1,2,]) and nested values print recursively. String
		// elements print without quotes.
		switch (type) {
			case MOKA_VALUE_TYPE.VOID:
				return "void";

			case MOKA_VALUE_TYPE.NULL:
				return "null";

			case MOKA_VALUE_TYPE.INTEGER:
				return String.valueOf(intValue);

			case MOKA_VALUE_TYPE.REAL:
				return String.valueOf(realValue);

			case MOKA_VALUE_TYPE.STRING:
				return (String) obj;

			case MOKA_VALUE_TYPE.BOOLEAN:
				if (intValue != 0) {
					return "true";
				} else {
					return "false";
				}

			case MOKA_VALUE_TYPE.FUNCTION:
				return "(FUNCTION " + String.valueOf(intValue) + ")";

			case MOKA_VALUE_TYPE.BUILT_IN_FUNC:
				return "(REF BUILT_IN FUNCTION " + String.valueOf(intValue) + ")";

			case MOKA_VALUE_TYPE.ARRAY:
				if (obj == null) {
					return "cleared array";
				} else {
					ArrayList<MokaValue> list = (ArrayList<MokaValue>) obj;
					StringBuilder builder = new StringBuilder();
					builder.append("[");
					int ar_length = list.size();

					for (int i = 0; i < ar_length; ++i) {
						builder.append(list.get(i).toString());
						builder.append(',');
					}
					builder.append(']');
					return builder.toString();

				}

			case MOKA_VALUE_TYPE.DIC:
				if (obj == null) {
					return "cleared dictionary";
				} else {
					HashMap<String, MokaValue> dic = (HashMap<String, MokaValue>) obj;
					StringBuilder builder = new StringBuilder();
					builder.append("%[");
					// Entries come out in HashMap iteration order, which follows no insertion or
					// key order. Keys are written inside quotes without escaping.
					Iterator<Map.Entry<String, MokaValue>> iterator = dic.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, MokaValue> entry = iterator.next();
						String key = entry.getKey();
						MokaValue value = entry.getValue();
						builder.append('"');
						builder.append(key);
						builder.append("\"=>");
						builder.append(value);
						builder.append(',');
					}
					builder.append(']');
					return builder.toString();
				}

			case MOKA_VALUE_TYPE.JAVA_OBJECT:
				if (obj == null) {
					return "cleared java obj";
				} else {
					return obj.toString();
				}
		}
		// Reached only for a type code that matches no case.
		return "error";
	}

}
