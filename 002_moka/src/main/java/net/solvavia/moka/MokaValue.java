/*
 * Models one runtime value of a small scripting language as a mutable tagged record: the int type
 * code picks which field carries the payload (intValue for int, bool and the two function kinds,
 * realValue for float, then stringValue, array or dic). Operators work in place on the receiver,
 * rewriting its type and payload and returning false when the operand kinds are unsupported, so an
 * expression is evaluated by mutating a working value and checking the flag. Conversions go
 * through cast, which the bitwise, unary and equality methods call, sometimes on the argument as
 * well as the receiver. Arrays and dics are held by reference, so copies and assignments share one
 * container.
 */
package net.solvavia.moka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every field is public and every instance, the shared constants included, is mutable; identity
 * matters because dic and array lookups hand out the stored element object itself.
 */
public class MokaValue {


    //---------- 種類を表す定数 ----------
    /*
     * 1 ..void
     * 2 ..null
     * 3 ..int
     * 4 ..float
     * 5 ..string
     * 6 ..bool
     * 7 ..functionなリファレンス
     * 8 ..built in function なリファレンス
     * 9 ..arrayなリファレンス
     * 10 ..dicなリファレンス
     */

    //---------- 定数(変数は登録しない、内容は変わる可能性があるから、臨時用) ----------
    public static final MokaValue VOID    = newMokaValueWithType(1);
    /**
     * These shared instances change under any in-place operator applied to them: calling add with
     * a string on VOID would turn the one shared VOID into a string for every later user,
     * including callers of the failed lookups that return it.
     */
    public static final MokaValue NULL    = newMokaValueWithType(2);
    public static final MokaValue TRUE    = new MokaValue(true);
    public static final MokaValue FALSE   = new MokaValue(false);
    public static final MokaValue ZERO    = new MokaValue(0L);
    public static final MokaValue ONE     = new MokaValue(1L);
    public static final MokaValue MINUSONE = new MokaValue(-1L);

    //---------- データなど ----------

    public int type;
    /**
     * Holds the int payload, the bool as 1 or 0, and the number carried by types 7 and 8; the type
     * field alone decides which payload field is meaningful, and conversions leave the other
     * fields holding their old data.
     */
    public long intValue = 0;
    public double realValue = 0;
    public String stringValue = null;
    /**
     * Both containers are stored by reference and this class never copies them, so every MokaValue
     * holding the same list or map sees changes made through any of them.
     */
    public HashMap<String, MokaValue> dic = null;
    public ArrayList<MokaValue> array = null;

    //---------- コンストラクタ ----------

    public MokaValue() {
        // Defaults to the null kind; the function factories start from this and then overwrite the
        // type.
        type = 2;
    }

    public MokaValue(long v) {
        type = 3;
        intValue = v;
    }

    public MokaValue(double v) {
        type = 4;
        realValue = v;
    }

    public MokaValue(String v) {
        type = 5;
        stringValue = v;
    }

    public MokaValue(boolean v) {
        type = 6;
        // True is stored as 1 and false as 0, which u_not, the logical operators and toString rely
        // on when testing for non-zero.
        intValue = v ? 1 : 0;
    }

    /**
     * The given map is stored as is, so later puts through either reference are seen by both.
     */
    public MokaValue(HashMap<String, MokaValue> v) {
        type = 10;
        dic = v;
    }

    public MokaValue(ArrayList<MokaValue> v) {
        type = 9;
        array = v;
    }

    /**
     * n is kept in intValue; equalValue and tEqual compare two function values by this number.
     */
    public static MokaValue newBuiltInFunc(int n) {
        MokaValue ret = new MokaValue();
        ret.type = 8;
        ret.intValue = n;
        return ret;
    }

    public static MokaValue newMokaFunc(int n) {
        MokaValue ret = new MokaValue();
        ret.type = 7;
        ret.intValue = n;
        return ret;
    }

    /**
     * Shallow copy: scalars and the string reference are duplicated, but a copied array or dic
     * points at the same container, so appending through the copy changes the original. A null
     * argument yields a null-kind value.
     */
    public MokaValue(MokaValue v) {
        if(v==null) type = 2;
        else {
            type = v.type;
            switch(type) {
                case 3:		//int
                case 6:		//bool
                case 7:		//mfunc
                case 8:		//bfunc
                    intValue = v.intValue;
                    break;
                case 9:		//array
                    array = v.array;
                    break;
                case 10:	//dic
                    dic = v.dic;
                    break;
                case 4:		//float
                    realValue = v.realValue;
                    break;
                case 5:		//string
                    stringValue = v.stringValue;
                    break;
                case 1:		//void
                case 2:		//null
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The code is not checked here; typeOf later uses it directly as a table index.
     */
    public static MokaValue newMokaValueWithType(int type) {
        MokaValue mv = new MokaValue();
        mv.type = type;
        return mv;
    }

    //---------- アクセスメソッド ----------

    /**
     * 新しくarrayを作って返す。
     */
    public static MokaValue getNewArray() {
        return new MokaValue(new ArrayList<MokaValue>());
    }

    /**
     * 新しくdicを作って返す。
     */
    public static MokaValue getNewDic() {
        return new MokaValue(new HashMap<String, MokaValue>());
    }

    /**
     * このmokavalueがarrayのリファレンスだった場合、そのリファレンス先に値擦り込み様とする
     * 擦り込むものはリファレンスか実体かは関わらない。
     */
    public boolean addArrayValue(MokaValue v) {
        // Stores v itself, not a copy, so a later in-place operation on v, such as add with ONE
        // turning 2 into 3, also changes the array element.
        if(type== 9 && array != null){
           array.add(v);
            return true;
        }
        return false;
    }

    public boolean addArrayValue2(MokaValue v) {
        if(type==9 && array != null){
            // The copy constructor detaches scalar payloads from v, but if v is an array or dic
            // the stored element still shares its container.
            array.add(new MokaValue(v));
            return true;
        }
        return false;
    }

    /**
     * このmokavalueがdicのリファレンスだった場合、そのリファレンス先に値を擦り込もうとする。
     * たとえ、すでにそのkeyの値があっても無視して置き換える。
     * 擦り込むものはリファレンスか実態かは関わらない
     */
    public boolean addDicValue(String k, MokaValue v) {
        if(type==10 && dic != null){
            // An existing key is overwritten in place through assign, so any other holder of the
            // old element object sees the new value; only a new key stores v itself.
            if( dic.containsKey(k)) dic.get(k).assign(v);
            else dic.put(k, v);
            return true;
        }
        return false;
    }

    public boolean addDicValue2(String k, MokaValue v) {
        if(type==10 && dic != null){
            if( dic.containsKey(k)) dic.get(k).assign(v);
            else dic.put(k, new MokaValue(v));
            return true;
        }
        return false;
    }

    /**
     *
     * @param i ..index
     * @return ..失敗時はMokaValue.VOID
     */
    public MokaValue getArrayValue(int i) {
        // The element returned is the stored object, so operating on it changes the array; when
        // the receiver is not an array or i is at or past the size, the shared VOID constant comes
        // back instead.
        if(type==9 && i < array.size())return array.get(i);
        return MokaValue.VOID;
    }

    /**
     *
     * @return ..リファレンス、ただし参照先を指し示す mokavalue型 を返す。
     */
    public MokaValue getDicValue(String k) {
        // Returns the stored element itself; a missing key or a non-dic receiver yields the shared
        // VOID.
        if(type==10 && dic.containsKey(k)) return dic.get(k);
        return MokaValue.VOID;
    }


    //---------- 計算 ----------


    /**
     * 加算
     *
     * @return ..失敗時はfalseを、成功ならtrueを返す
     */
    public boolean add(MokaValue v) {
        // Results are written into the receiver. Worked cases: int 3 plus string "x" casts the
        // receiver to "3" and gives "3x"; int 3 plus float 1.5 promotes to 3.0 and gives 4.5;
        // float plus int stays float. A false return leaves the receiver unchanged.
        switch(type) {
            case 1:
                // Only a string may follow void or null, and the kind's word is put in front, so
                // void plus "x" becomes "voidx".
                if(v.type==5) {
                    type = 5;
                    stringValue = "void" + v.stringValue;
                }else return false;
                break;
            case 2:
                if(v.type==5) {
                    type = 5;
                    stringValue = "null" + v.stringValue;
                }else return false;
                break;
            case 5:
                switch(v.type) {
                    case 1:
                        stringValue += "void";
                        break;
                    case 2:
                        stringValue += "null";
                        break;
                    case 3:
                        stringValue += String.valueOf(v.intValue);
                        break;
                    case 4:
                        stringValue += String.valueOf(v.realValue);
                        break;
                    case 5:
                        // String.valueOf turns a null string payload into the text null.
                        stringValue += String.valueOf(v.stringValue);
                        break;
                    case 6:
                        // The bool operand itself is converted here, so after true is appended the
                        // argument v holds the string "true" rather than a bool.
                        v.cast(5);
                        stringValue += String.valueOf(v.stringValue);
                        break;
                    default:
                        return false;
                }
                break;
            case 3:	//int
                switch(v.type) {
                    case 5:
                        cast(5);
                        stringValue += v.stringValue;
                        break;
                    case 3:
                        intValue += v.intValue;
                        break;
                    case 4:
                        cast(4);
                        realValue += v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            case 4:
                switch(v.type) {
                    case 5:
                        cast(5);
                        stringValue += v.stringValue;
                        break;
                    case 3:
                        realValue += v.intValue;
                        break;
                    case 4:
                        realValue += v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            case 6:
                if(v.type==5) {
                    cast(5);
                    stringValue += v.stringValue;
                }else return false;
                break;
            case 9:
                // Appends the other array's element objects, not copies, to this array's shared
                // list; every value referencing this list sees the growth, while v's own list is
                // left as is.
                if(v.type==9) array.addAll(v.array);
                else return false;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * 減算
     */
    public boolean sub(MokaValue v) {
        // Only int and float mix; an int receiver becomes float when v is float, so 5 minus 0.5
        // gives 4.5, while int by int stays in long arithmetic and wraps on overflow.
        switch(type) {
            case 3:
                switch(v.type) {
                    case 3:
                        intValue -= v.intValue;
                        break;
                    case 4:
                        cast(4);
                        realValue -= v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            case 4:
                switch(v.type) {
                    case 3:
                        realValue -= v.intValue;
                        break;
                    case 4:
                        realValue -= v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * 乗算
     */
    public boolean mul(MokaValue v) {
        // Same promotion rules as sub; int products wrap, so Long.MAX_VALUE times 2 leaves -2.
        switch(type) {
            case 3:
                switch(v.type) {
                    case 3:
                        intValue *= v.intValue;
                        break;
                    case 4:
                        cast(4);
                        realValue *= v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            case 4:
                switch(v.type) {
                    case 3:
                        realValue *= v.intValue;
                        break;
                    case 4:
                        realValue *= v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * 除算
     */
    public boolean div(MokaValue v) {
        // Int by int truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3, while 7 / 2.0
        // promotes the receiver and gives 3.5. Java throws ArithmeticException for an int divisor
        // of 0, whereas float division by zero yields Infinity or NaN.
        switch(type) {
            case 3:
                switch(v.type) {
                    case 3:
                        intValue /= v.intValue;
                        break;
                    case 4:
                        cast(4);
                        realValue /= v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            case 4:
                switch(v.type) {
                    case 3:
                        realValue /= v.intValue;
                        break;
                    case 4:
                        realValue /= v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * 剰余
     */
    public boolean mod(MokaValue v) {
        // Java's remainder keeps the sign of the dividend, so -7 % 3 gives -1; with a float on
        // either side the receiver works in double, so 7.5 % 2 gives 1.5.
        switch(type) {
            case 3:
                switch(v.type) {
                    case 3:
                        intValue %= v.intValue;
                        break;
                    case 4:
                        cast(4);
                        realValue %= v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            case 4:
                switch(v.type) {
                    case 3:
                        realValue %= v.intValue;
                        break;
                    case 4:
                        realValue %= v.realValue;
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }



    /**
     * ビット論理和
     */
    public boolean or(MokaValue v) {
        // Both sides are first converted to int in place, the argument included, so a bool true or
        // the string "0x10" enters as 1 or 16; if the argument's conversion fails, the receiver
        // has already been converted.
        if(type != 3) {
            boolean b = cast(3);
            if(!b) {
                return false;
            }
        }
        if(v.type != 3) {
            boolean b = v.cast(3);
            if(!b) {
                return false;
            }
        }
        if(type == 3 && v.type == 3) {
            intValue |= v.intValue;
        }else {
            return false;
        }
        return true;
    }

    /**
     * ビット論理積
     */
    public boolean and(MokaValue v) {
        // Same conversion path as or; a float such as 6.9 truncates to 6, so 6.9 and 3 gives 2.
        if(type != 3) {
            boolean b = cast(3);
            if(!b) {
                return false;
            }
        }
        if(v.type != 3) {
            boolean b = v.cast(3);
            if(!b) {
                return false;
            }
        }
        if(type == 3 && v.type == 3) {
            intValue &= v.intValue;
        }else {
            return false;
        }
        return true;
    }

    /**
     * Converts like or; 5 xor 3 gives 6.
     */
    public boolean xor(MokaValue v) {
        if(type != 3) {
            boolean b = cast(3);
            if(!b) {
                return false;
            }
        }
        if(v.type != 3) {
            boolean b = v.cast(3);
            if(!b) {
                return false;
            }
        }

        if(type == 3 && v.type == 3) {
            intValue ^= v.intValue;
        }else {
            return false;
        }
        return true;
    }

    /**
     * Java uses only the low six bits of a long shift count, so 1 shifted left by 65 gives 2.
     */
    public boolean lshift(MokaValue v) {
        if(type != 3) {
            boolean b = cast(3);
            if(!b) {
                return false;
            }
        }
        if(v.type != 3) {
            boolean b = v.cast(3);
            if(!b) {
                return false;
            }
        }
        if(type == 3 && v.type == 3) {
            intValue <<= v.intValue;
        }else {
            return false;
        }
        return true;
    }

    /**
     * The sign-preserving shift keeps negatives negative, so -8 shifted right by 1 gives -4.
     */
    public boolean rshift(MokaValue v) {
        if(type != 3) {
            boolean b = cast(3);
            if(!b) {
                return false;
            }
        }
        if(v.type != 3) {
            boolean b = v.cast(3);
            if(!b) {
                return false;
            }
        }
        if(type == 3 && v.type == 3) {
            intValue >>= v.intValue;
        }else {
            return false;
        }
        return true;
    }


    /**
     * 論理和
     */
    public boolean l_or(MokaValue v) {
        // Both operands must already be bools; no conversion is attempted, and the result is
        // normalized to 1 or 0.
        if(type == 6 && v.type == 6) {
            if(intValue != 0 || v.intValue != 0)intValue=1;
            else intValue = 0;
        }
        else return false;
        return true;
    }

    /**
     * 論理積
     */
    public boolean l_and(MokaValue v) {
        // Same rule as l_or: only two bools are accepted, and the result is 1 only when both are
        // non-zero.
        if(type == 6 && v.type == 6) {
            if(intValue != 0 && v.intValue != 0)intValue=1;
            else intValue = 0;
        }
        else return false;
        return true;
    }

    /**
     * 比較
     */
    public boolean less(MokaValue v) {
        // Turns the receiver into a bool holding 1 or 0; a mixed int and float pair is compared
        // after Java widens the long to double, so 2 < 2.5 is true. Strings and other kinds are
        // rejected.
        switch(type) {
            case 3:
                type = 6;
                switch(v.type) {
                    case 3:
                        if(intValue < v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(intValue < v.realValue) intValue = 1;
                        else intValue = 0;
                        break;

                    default:
                        return false;
                }
                break;
            case 4:
                type = 6;
                switch(v.type) {
                    case 3:
                        if(realValue < v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(realValue < v.realValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Same scheme as less with <=; the float branches write the result into intValue and leave
     * realValue as it was.
     */
    public boolean lessEq(MokaValue v) {
        switch(type) {
            case 3:
                type = 6;
                switch(v.type) {
                    case 3:
                        if(intValue <= v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(intValue <= v.realValue) intValue = 1;
                        else intValue = 0;
                        break;

                    default:
                        return false;
                }
                break;
            case 4:
                type = 6;
                switch(v.type) {
                    case 3:
                        if(realValue <= v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(realValue <= v.realValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Same scheme as less with >, so 3 > 2.5 gives true.
     */
    public boolean great(MokaValue v) {
        switch(type) {
            case 3:
                type = 6;
                switch(v.type) {
                    case 3:
                        if(intValue > v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(intValue > v.realValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        return false;
                }
                break;
            case 4:
                type = 6;
                switch(v.type) {
                    case 3:
                        if(realValue > v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(realValue > v.realValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Same scheme as less with >=, so 2 >= 2.0 gives true.
     */
    public boolean greatEq(MokaValue v) {
        switch(type) {
            case 3:
                type = 6;
                switch(v.type) {
                    case 3:
                        if(intValue >= v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(intValue >= v.realValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        return false;
                }
                break;
            case 4:
                type = 6;
                switch(v.type) {
                    case 3:
                        if(realValue >= v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(realValue >= v.realValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * 同値(=)
     */
    public boolean equalValue(MokaValue v) {
        // Loose equality: every path ends with the receiver as a bool and a true return, so a kind
        // mismatch reads as not equal rather than failing. Numbers compare across int and float,
        // and a number against a string is compared as text: 3 and "3" are equal, but 1.0 becomes
        // "1.0" and differs from "1".
        switch(type) {
            case 1:
                switch(v.type) {
                    case 1:
                        intValue = 1;
                        break;
                    default:
                        intValue = 0;
                        break;
                }
                break;
            case 2:
                switch(v.type) {
                    case 2:
                        intValue = 1;
                        break;
                    default:
                        intValue = 0;
                        break;
                }
                break;
            case 3:
                switch(v.type) {
                    case 3:
                        if(intValue == v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 4:
                        if(intValue == v.realValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 5:
                        // Casting an int to a string always succeeds, so this compares the decimal
                        // text; the final tag change below turns the receiver into a bool anyway.
                        if(cast(5))
                            if(stringValue.equals(v.stringValue)) intValue = 1;
                            else intValue = 0;
                        else intValue = 0;
                        break;
                    default:
                        intValue = 0;
                        break;
                }
                break;
            case 4:
                switch(v.type) {
                    case 3:
                        if(realValue == v.intValue) intValue = 1;
                        else intValue = 0;

                        break;
                    case 4:
                        if(realValue == v.realValue) intValue = 1;
                        else intValue = 0;
                        break;
                    case 5:
                        if(cast(5))
                            if(stringValue.equals(v.stringValue)) intValue = 1;
                            else intValue = 0;
                        else intValue = 0;
                        break;
                    default:
                        intValue = 0;
                        break;
                }
                break;
            case 5:
                switch(v.type) {
                    case 5:
                        if(stringValue.equals(v.stringValue)) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        // The argument is converted to a string in place; void, null, functions,
                        // arrays and dics cannot be, so against those a string is never equal.
                        if(v.cast(5))
                            if(stringValue.equals(v.stringValue)) intValue = 1;
                            else intValue = 0;
                        else intValue = 0;
                        break;
                }
                break;
            case 6:
                switch(v.type) {
                    case 5:
                        // Only the exact strings "true" and "false" convert, and the argument
                        // becomes that bool; any other text is unequal.
                        if(v.cast(6))
                            if(intValue == v.intValue) intValue = 1;
                            else intValue = 0;
                        else intValue = 0;
                        break;
                    case 6:
                        if(intValue == v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        intValue =0;
                        break;
                }
                break;
            case 7:
                switch(v.type) {
                    case 7:
                        if(intValue == v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        intValue = 0;

                        break;
                }
                break;
            case 8:
                switch(v.type) {
                    case 8:
                        if(intValue == v.intValue) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        intValue = 0;
                        break;
                }
                break;
            case 9:
                switch(v.type) {
                    case 9:
                        // Arrays and dics are equal only when they share the same container
                        // object, not when their contents match.
                        if(array == v.array) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        intValue = 0;
                        break;
                }
                break;
            case 10:
                switch(v.type) {
                    case 10:
                        if(dic == v.dic) intValue = 1;
                        else intValue = 0;
                        break;
                    default:
                        intValue = 0;
                        break;
                }
                break;
            default:
                break;
        }
        type = 6;
        return true;
    }

    /**
     * 非同値
     */
    public boolean notEqual(MokaValue v) {
        // equalValue always leaves a bool, so u_not here always flips the result.
        boolean ok = equalValue(v);
        u_not();
        return ok;
    }

    /**
     * 同値(==)
     */
    public boolean tEqual(MokaValue v) {
        // Strict equality: operands of different kinds are unequal without any conversion, so 3
        // and 3.0 or 3 and "3" give false; same kinds compare by value, strings by content, arrays
        // and dics by identity. An unknown type code returns false and keeps its type.
        if(type == v.type) {
            switch(type) {
                case 1:
                    intValue = 1;
                    break;
                case 2:
                    intValue = 1;
                    break;
                case 3:
                    if(intValue == v.intValue) intValue = 1;
                    else intValue = 0;
                    break;
                case 4:
                    if(realValue == v.realValue) intValue = 1;
                    else intValue = 0;
                    break;
                case 5:
                    if(stringValue.equals(v.stringValue)) intValue = 1;
                    else intValue = 0;
                    break;
                case 6:
                    if(intValue == v.intValue) intValue = 1;
                    else intValue = 0;
                    break;
                case 7:
                    if(intValue == v.intValue) intValue = 1;
                    else intValue = 0;
                    break;
                case 8:
                    if(intValue == v.intValue) intValue = 1;
                    else intValue = 0;
                    break;
                case 9:
                    if(array == v.array) intValue = 1;
                    else intValue = 0;
                    break;
                case 10:
                    if(dic == v.dic) intValue = 1;
                    else intValue = 0;
                    break;
                default:
                    System.out.println("到達不能なはずのコード");
                    return false;
            }
        }else {
            intValue = 0;
        }
        type = 6;
        return true;
    }

    /**
     * 非同値(!=)
     */
    public boolean notTEqual(MokaValue v){
        // The inversion only takes effect when tEqual produced a bool; for an unknown type code
        // u_not leaves the receiver alone.
        boolean ok = tEqual(v);
        u_not();
        return ok;
    }

    /**
     * Copies v's kind and payload into this object while keeping this object's identity, which is
     * how addDicValue updates a stored element that other holders may reference.
     */
    public void assign(MokaValue v) {
        if(v==null) type = 2;
        else {

            // Container and string references are dropped first so a previous array, dic or string
            // does not stay reachable from a value of another kind.
            array=null; dic=null; stringValue=null;

            type = v.type;
            switch(type) {
                case 3://int
                case 6://bool
                case 7://mfunc
                case 8://bfunc
                    intValue = v.intValue;
                    break;

                case 4:
                    realValue = v.realValue;
                    break;
                case 5:
                    stringValue = v.stringValue;
                    break;
                case 9:
                    // The container is shared, not copied.
                    this.array=v.array;
                    break;
                case 10:
                    this.dic=v.dic;
                    break;
                case 1:
                case 2:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * int値を直接代入する。
     */
    public final void assign(long v) {
        // Each direct assign sets tag and payload together and releases held references that the
        // new kind does not use.
        type = 3;
        intValue = v;
        array=null; dic=null; stringValue=null;
    }

    /**
     * float値を直接代入する。
     */
    public final void assign(double v) {
        type = 4;
        realValue = v;
        array=null; dic=null; stringValue=null;
    }

    /**
     * string値を直接代入する。
     */
    public final void assign(String v) {
        type = 5;
        stringValue = v;
        array=null; dic=null;
    }

    /**
     * arrayを直接代入する。
     */
    public final void assign(ArrayList<MokaValue> v) {
        type = 9;
        array=v;
        dic=null;
        stringValue=null;
    }
    /**
     * dicを直接代入する。
     */
    public final void assign(HashMap<String, MokaValue> v) {
        type = 10;
        dic=v;
        array=null;
        stringValue=null;
    }
    /**
     * bool値を直接代入する。
     */
    public final void assignBoolean(long v) {
        // Any non-zero v is kept as given; toString and getBoolValue treat it as true, while
        // equalValue and tEqual compare the raw numbers, so a stored 2 differs from TRUE.
        type = 6;
        intValue = v;
        array=null; dic=null; stringValue=null;
    }
    /**
     * functionのリファレンスを直接代入する。
     */
    public final void assignMFunc(int v) {
        // v is kept in intValue as the function number, as newMokaFunc does.
        type = 7;
        intValue = v;
        array=null; dic=null; stringValue=null;
    }
    /**
     * built in functionのリファレンスを直接代入する。
     */
    public final void assignBFunc(int v) {
        type = 8;
        intValue = v;
        array=null; dic=null; stringValue=null;
    }




    //---------- 単項計算 ----------

    /**
     * 単項マイナス
     */
    public boolean u_neg() {
        // Non-numeric values are tried as int first, then as float: the string "5" becomes -5,
        // "2.5" fails the int parse and becomes -2.5, and bool true becomes -1. Negating
        // Long.MIN_VALUE leaves it unchanged because of two's-complement overflow.
        switch(type) {
            case 3: intValue = -intValue; break;
            case 4: realValue = -realValue; break;
            default:
                if(cast(3)) {intValue = -intValue; break;}
                if(cast(4)) {realValue = -realValue; break;}
                return false;
        }
        return true;
    }

    /**
     * 単項プラス
     */
    public boolean u_plus() {
        // Only strings are changed; every other kind, arrays included, returns true untouched. The
        // int parse is tried first, so "0x1F" becomes 31, while "08", not valid octal, falls
        // through to the float parse and becomes 8.0.
        if(type == 5) {
            if(isIntString(stringValue)) {
                type = 3;
                intValue = Long.decode(stringValue);
            }else if(isRealString(stringValue)) {
                type = 4;
                realValue = Double.valueOf(stringValue);
            }else return false;
        }
        return true;
    }

    /**
     * 論理否定
     */
    public boolean u_not() {
        // Only bools are flipped; no cast is attempted, so negating an int fails.
        if(type == 6) {
            if(intValue != 0) intValue = 0;
            else intValue = 1;
        }else return false;
        return true;
    }

    /**
     * ビット否定
     */
    public boolean b_not() {
        // ~5 gives -6; a non-int is cast first, so 2.7 truncates to 2 and gives -3.
        if(type == 3) intValue = ~intValue;
        else {
            if(cast(3))intValue = ~intValue;
            else return false;
        }
        return true;
    }



    /**
     * 型の強制変換
     */
    public boolean cast(int t) {
        // Converts in place and returns whether the conversion exists; a cast to the current kind
        // succeeds for void through bool, while function, array and dic values never convert, not
        // even to their own code. Old payload fields are not cleared, since type alone decides
        // which field is read.
        switch(type) {
            // Void and null convert only to bool false or to themselves.
            case 1:
                switch(t) {
                    case 6:
                        type = 6;intValue = 0;
                        return true;
                    case 1:
                        return true;
                }
                break;
            case 2:
                switch(t) {
                    case 6:
                        type = 6;intValue = 0;
                        return true;
                    case 2:
                        return true;
                }
                break;
            case 3://int
                switch(t) {
                    case 6:
                        type = 6;
                        // Any non-zero int becomes 1, so 5 cast to bool stores 1.
                        if(intValue != 0) intValue = 1;
                        else intValue = 0;
                        return true;
                    case 3:
                        return true;
                    case 4:
                        type = 4;
                        realValue = intValue;
                        return true;
                    case 5:
                        type = 5;
                        stringValue = String.valueOf(intValue);
                        return true;
                }
                break;
            case 4://float
                switch(t) {
                    case 6:
                        type = 6;
                        if(realValue != 0) intValue = 1;
                        else intValue = 0;
                        return true;
                    case 3:
                        type = 3;
                        // Java's narrowing truncates toward zero, so -2.7 becomes -2; NaN becomes
                        // 0 and out-of-range values clamp to Long.MIN_VALUE or Long.MAX_VALUE.
                        intValue = (long)realValue;
                        return true;
                    case 4:
                        return true;
                    case 5:
                        type = 5;
                        // Double's text form always has a fraction or exponent, so 1.0 becomes
                        // "1.0".
                        stringValue = String.valueOf(realValue);
                        return true;
                }
                break;
            case 5:
                //-9223372036854775808 <= int <= 9223372036854775807
                switch(t) {
                    case 6:
                        // Matching is exact and case-sensitive, so "True" or " true" fail and the
                        // value stays a string.
                        if(stringValue.equals("true")) {
                            type = 6;
                            intValue = 1;
                            return true;
                        }
                        if(stringValue.equals("false")) {
                            type = 6;
                            intValue = 0;
                            return true;
                        }
                        break;
                    case 3:
                        // Long.decode accepts an optional sign and hex or octal prefixes, so
                        // "-0x10" gives -16, while "2.5" fails here.
                        if(isIntString(stringValue)) {
                            type = 3;
                            intValue = Long.decode(stringValue);
                            return true;
                        }
                        break;
                    case 4:
                        // Double.valueOf also accepts forms such as "1e3" and "NaN", and ignores
                        // surrounding whitespace.
                        if(isRealString(stringValue)) {
                            type = 4;
                            realValue = Double.valueOf(stringValue);
                            return true;
                        }
                        break;
                    case 5:
                        return true;
                }
                break;
            case 6:
                switch(t) {
                    case 6:
                        return true;
                    case 3:
                        type = 3;
                        // True becomes 1 even when assignBoolean stored another non-zero number.
                        if(intValue != 0) intValue = 1;
                        else intValue = 0;
                        return true;
                    case 4:
                        type = 4;
                        if(intValue != 0) realValue = 1;
                        else realValue = 0;
                        return true;
                    case 5:
                        type = 5;
                        if(intValue != 0) stringValue = "true";
                        else stringValue = "false";
                        return true;
                }
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * bool型の値を返す。int型などでもif文などでの比較を可能にするためのメソッド。
     * 外部からのアクセスは厳禁。
     *
     * @return ..bool型の値。0または1。キャスト失敗時は-1
     */
    public int getBoolValue() {
        // The receiver itself is converted to a bool as a side effect, so an int 5 is left as bool
        // true; values that cannot become bool, such as strings other than "true" and "false",
        // functions, arrays and dics, give -1.
        if(!cast(6)) return -1;
        return intValue == 0 ? 0 : 1;
    }


    public boolean increment() {
        // Only numbers step by one; int overflow wraps from Long.MAX_VALUE to Long.MIN_VALUE.
        switch(type) {
            case 3:
                intValue++;
                break;
            case 4:
                realValue++;
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean decrement() {
        // Mirror of increment; strings are not converted first, so decrementing "3" fails.
        switch(type) {
            case 3:
                intValue--;
                break;
            case 4:
                realValue--;
                break;
            default:
                return false;
        }
        return true;
    }



    //---------- 補助メソッド ----------

    /**
     * 引数の文字列は、Mokaオブジェクトとして判定した時にintオブジェクトとして判定されて、そしてLong型に変換可能か
     * @return	変換可能なら true, 変換不可なら false
     */
    public static boolean isIntString(String str) {
        // Any exception from the parse, including the NullPointerException for a null string and
        // NumberFormatException for empty text or a value beyond the long range, counts as false.
        try{
            Long.decode(str);	//-9223372036854775808 から 9223372036854775807 が範囲。
        }catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 引数の文字列は、Mokaオブジェクトとして判定した時にfloatオブジェクトとして判定されて、そしてdouble型に変換可能か
     * @return	変換可能なら true, 変換不可なら false
     */
    public static boolean isRealString(String str) {
        try{
            // Integer text such as "12" passes here too, so callers wanting int results test the
            // int parse first, as u_plus and u_neg do.
            Double.valueOf(str); //java.lang.Doubleのインスタンスに変換
        }catch(Exception e) {
            return false;
        }
        return true;
    }

    public String typeOf() {
        // The type code is used directly as an index into MOKA_VALUE_TYPE.TYPE_STRING.
        return MOKA_VALUE_TYPE.TYPE_STRING[type];
    }
    public void clear() {
        // Drops the reference payloads but keeps type and the numeric fields.
        stringValue = null;
        array = null;
        dic = null;
    }

    @Override
    public String toString() {
        // Strings print bare, without quotes, both alone and inside containers.
        switch(type) {
            case 1:
                return "void";
            case 2:
                return "null";
            case 3:
                return String.valueOf(intValue);
            case 4:
                return String.valueOf(realValue);
            case 5:
                return stringValue;
            case 6:
                return (intValue != 0) ? "true" : "false";
            case 7:
                return "(REF FUNCTION "+String.valueOf(intValue) + ")";
            case 8:
                return "(REF BUILT_IN FUNCTION "+String.valueOf(intValue) + ")";
            case 9:
                // Elements are rendered recursively with a comma after each, so an array holding 1
                // and "a" prints as (REF ARRAY) [1,a,].
                StringBuilder sb1 = new StringBuilder();
                sb1.append("(REF ARRAY) [");
                int len = array.size();
                for(int i=0; i<len; i++) {
                    sb1.append(array.get(i).toString());
                    sb1.append(',');
                }
                sb1.append(']');
                return sb1.toString();

            case 10:
                StringBuilder sb = new StringBuilder();
                sb.append("(REF DIC) %[");
                // Entries follow HashMap iteration order, which is unspecified; a dic mapping k to
                // 1 prints as (REF DIC) %["k"=>1,].
                for(Map.Entry<String, MokaValue> me: dic.entrySet()) {
                    String key = me.getKey();
                    MokaValue values = me.getValue();
                    sb.append('"').append(key).append("\"=>").append(values).append(',');
                }
                sb.append(']');
                return sb.toString();
            default:
                // Reached for type codes outside the ten known kinds.
                return "error";
        }
    }

}
