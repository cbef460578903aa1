/*
 * Keeps the table of built-in functions that Moka scripts can call, and implements each one as an
 * inner class. funcMap maps each name to an index in funcList, and an entry runs by index through
 * call(), which passes the evaluated argument list and turns a null result into reValue2. Many
 * built-ins write their result into the shared reValue field and return that object, so one result
 * object is reused across calls on the same instance. The Java built-ins hand their work to the
 * jclass helper, and the exec and eval built-ins build a separate Moka instance. init() must run
 * before getmokainfo can return a dictionary.
 */
package net.solvavia.moka;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 組み込み関数クラス
 *
 * 実行時に呼び出される組み込み関数の処理を定義します
 */
public class MokaFunction
{
	/**
	 * Interpreter passed in at construction. Exec and eval built-ins hand it to new Moka(owner)
	 * when their second argument is true.
	 */
	private Moka owner;

	/**
	 * Helper used by every Java built-in. It builds argument type and object arrays, creates
	 * instances, calls methods, and reads or writes fields.
	 */
	private MokaJavaObject jclass;

	/**
	 * Maps a function name to its slot in funcList. Keys are case-sensitive, so "Length" and
	 * "length" would be different entries.
	 */
	private HashMap<String,Integer> funcMap;

	/**
	 * Function slots indexed by the numbers in funcMap. Unused slots hold null, and the array
	 * grows by 10 when full.
	 */
	private BuiltInFunction[] funcList;

	/**
	 * Where addFunction starts looking for a free slot. After the first constructor it is 73, one
	 * past the last built-in.
	 */
	private int funcCount;

	/**
	 * Shared result object for built-ins of this instance. A returned reValue is overwritten by
	 * the next built-in that assigns it, so a caller that keeps a result across calls needs its
	 * own copy.
	 */
	private MokaValue reValue = new MokaValue();

	/**
	 * Used only by call() to stand in for a null result, so call never returns null.
	 */
	private MokaValue reValue2 = new MokaValue();

	/**
	 * 実行時に実装される組み込み関数のインターフェースです。
	 */
	public static interface BuiltInFunction
	{
		/**
		 * Receives the already evaluated arguments. It may return null, in which case call()
		 * returns reValue2 marked with the function's number instead.
		 */
		public MokaValue function(ArrayList<MokaValue> args);
	}

	/**
	 * Creates a fresh table of 100 slots and registers every built-in, so indices start at 0 in
	 * registration order.
	 */
	public MokaFunction(Moka owner, MokaJavaObject jclass)
	{
		this.owner = owner;
		this.jclass = jclass;
		funcMap = new HashMap<String,Integer>();
		funcList = new BuiltInFunction[100];
		funcCount = 0;
		addBuiltinFunction();
	}

	/**
	 * Shares the other instance's funcMap and funcList objects and copies its count, without
	 * registering anything. The built-in objects in the shared list were created by the other
	 * instance, so they use that instance's owner, jclass and reValue.
	 */
	public MokaFunction(Moka owner, MokaFunction func) {
		this.owner = owner;
		this.jclass = func.jclass;
		this.funcMap = func.funcMap;
		this.funcList = func.funcList;
		this.funcCount = func.funcCount;
	}

	/**
	 * One dictionary shared by all instances. It stays null until init() runs.
	 */
	private static MokaValue mokaInfo = null;
	/**
	 * Builds the info dictionary only on the first call, so later calls leave the same object in
	 * place.
	 */
	public static final void init()
	{
		if(mokaInfo == null)
		{
			mokaInfo = MokaValue.getNewDic();
			mokaInfo.addDicValue("VERSION", new MokaValue("1.6.0"));
			mokaInfo.addDicValue("RELEASE", new MokaValue("2012.08.11"));
			mokaInfo.addDicValue("COPYRIGHT", new MokaValue("Copyright 2012 Sample Works All Rights Reserved."));
		}
	}

	/**
	 * Registers 73 name entries in this order. Some names are aliases with their own instance and
	 * slot, for example arraycount and arraylen.
	 */
	private void addBuiltinFunction()
	{
		// Clears every slot first, because addFunction treats any non-null slot as taken and would
		// skip it.
		for(int i=0;i<funcList.length;i++) funcList[i] = null;

		// With an empty table this lands in slot 0, execstorage in slot 1, and so on down the
		// list.
		addFunction("getmokainfo", new GetMokaInfo());

		// ############################################################## 実行
		addFunction("execstorage", new ExecStorage());
		addFunction("execscript", new ExecScript());

		// ############################################################## 評価
		addFunction("evalstorage", new EvalStorage());
		addFunction("evalscript", new EvalScript());

		addFunction("typeof", new Typeof());
		addFunction("gettime", new GetTime());
		addFunction("getdate", new GetDate());
		addFunction("getdatedic", new GetDateDic());

		addFunction("print", new Print());
		addFunction("println", new Println());
		addFunction("fread", new FileRead());
		addFunction("fwrite", new FileWrite());

		addFunction("strsplit", new StrSplit());
		addFunction("strlen", new StrLen());
		addFunction("strsub", new StrSub());
		addFunction("strchr", new StrChr());
		addFunction("strpos", new StrPos());
		addFunction("strlpos", new StrLastPos());
		addFunction("tolower", new ToLower());
		addFunction("toupper", new ToUpper());

		addFunction("isint", new IsInt());
		addFunction("isreal", new IsReal());

		addFunction("strtrim", new StrTrim());
		addFunction("replaceall", new ReplaceAll());
		addFunction("replacefirst", new ReplaceFirst());

		addFunction("sin", new Sin());
		addFunction("cos", new Cos());
		addFunction("tan", new Tan());
		addFunction("asin", new ArcSin());
		addFunction("acos", new ArcCos());
		addFunction("atan", new ArcTan());
		addFunction("atan2", new ArcTan2());
		addFunction("abs", new Abs());
		addFunction("sqrt", new Sqrt());
		addFunction("cbrt", new Cbrt());
		addFunction("exp", new Exp());
		addFunction("log", new Log());
		addFunction("log10", new Log10());
		addFunction("max", new Max());
		addFunction("min", new Min());

		addFunction("rand", new Rand());
		addFunction("pow", new Pow());

		addFunction("arraysave", new ArraySave());
		addFunction("arrayload", new ArrayLoad());

		addFunction("arraycount", new ArrayCount());
		// Alias with its own ArrayCount object, so getFunctionNum(BuiltInFunction) returns a
		// different slot than for arraycount.
		addFunction("arraylen", new ArrayCount());
		addFunction("arraydel", new ArrayDelete());
		addFunction("arrayreverse", new ArrayReverse());
		addFunction("arraycopy", new ArrayCopy());

		addFunction("dicsave", new DicSave());
		addFunction("dicload", new DicLoad());

		addFunction("diccount", new DicCount());
		addFunction("diclen", new DicCount());
		addFunction("dicdel", new DicDelete());
		addFunction("diccopy", new DicCopy());
		addFunction("dickeys", new DicKeys());
		addFunction("dicvalues", new DicValues());
		addFunction("dicsplit", new DicSplit());

		// Capitalised names that work on strings, arrays and dictionaries alike. Len is an alias
		// of Length.
		addFunction("Length", new Length());
		addFunction("Len", new Length());
		addFunction("Copy", new Copy());

		addFunction("newjobj", new NewJavaObject());

		addFunction("jmethod", new CallJavaClassMethod());
		addFunction("getjfield", new GetJavaField());
		addFunction("setjfield", new SetJavaField());

		addFunction("jmethods", new CallJavaStaticClassMethod());
		addFunction("getjfields", new GetJavaStaticField());
		addFunction("setjfields", new SetJavaStaticField());

		addFunction("jint", new GetJavaInteger());
		addFunction("jfloat", new GetJavaFloat());
		addFunction("jbyte", new GetJavaByte());
		addFunction("jtypeof", new JavaTypeOf());
	}

	/**
	 * ユーザー独自の組み込み関数を追加します。
	 * @param name 関数名
	 * @param function 組み込み関数クラス
	 */
	public final void addFunction(String name, BuiltInFunction function)
	{
		// Slots that an instance sharing funcList has filled since are skipped, not overwritten.
		while(funcCount < funcList.length && funcList[funcCount] != null) funcCount++;
		// With all 100 slots used, funcCount reaches 100 and the list is replaced by a 110-slot
		// copy. Only this instance's reference changes, while funcMap stays shared.
		if(funcCount >= funcList.length){
			BuiltInFunction[] newList = new BuiltInFunction[funcList.length + 10];
			for(int i=0;i<newList.length;i++) newList[i] = null;
			System.arraycopy(funcList, 0, newList, 0, funcList.length);
			funcList = newList;
		}

		// Adding an existing name points it at the new slot. The old function stays in funcList at
		// its old index, so numbers already handed out still reach it.
		funcMap.put(name, funcCount);
		funcList[funcCount] = function;
		funcCount++;
	}

	/**
	 * Lets callers check a name before getFunctionNum(String), which cannot handle a missing key.
	 */
	boolean contains(String name)
	{
		return funcMap.containsKey(name);
	}

	/**
	 * 関数名に該当する関数の番号を返します。
	 * @param name 関数名
	 * @return 関数に割り当てられた番号
	 */
	int getFunctionNum(String name)
	{
		// For an unknown name, get returns null and unboxing it to int throws
		// NullPointerException. Callers check contains() first, as getFunction(String) does.
		return funcMap.get(name);
	}

	/**
	 * Searches by object identity across the whole array and returns the first matching slot, or
	 * -1 when the object is not registered.
	 */
	int getFunctionNum(BuiltInFunction func)
	{
		for(int i=0;i<funcList.length;i++)
			if(funcList[i] == func) return i;
		return -1;
	}

	/**
	 * Has no bounds check. An unused slot gives null, and an index past the array throws.
	 */
	BuiltInFunction getFunction(int num) { return funcList[num]; }

	/**
	 * Returns null for an unknown name instead of throwing, unlike getFunctionNum(String).
	 */
	BuiltInFunction getFunction(String name)
	{
		if(!contains(name)) return null;
		int num = getFunctionNum(name);
		return funcList[num];
	}

	/**
	 * num must point at a filled slot. A null slot throws NullPointerException when its function
	 * is invoked.
	 */
	MokaValue call(int num, ArrayList<MokaValue> args){
		MokaValue re = funcList[num].function(args);
		// A null result, for example getmokainfo before init() has run, becomes reValue2 tagged
		// through assignBFunc with the slot number.
		if( re == null ){
			reValue2.assignBFunc( num );
			return reValue2;
		}
		return re;
	}

	// ##############################################################
	// 組み込み関数一覧
	// ##############################################################

	// ############################################################## 情報系
	class GetMokaInfo implements MokaFunction.BuiltInFunction
	{
		/**
		 * Returns the static dictionary itself, not reValue. Changes a script makes to it are seen
		 * by every later caller.
		 */
		public MokaValue function(ArrayList<MokaValue> args)
		{
			return mokaInfo;
		}
	}

	// ############################################################## 実行系
	class ExecStorage implements MokaFunction.BuiltInFunction
	{
		/**
		 * Needs a string path and a value castable to BOOLEAN. Fewer arguments or a failed cast
		 * give FALSE without running anything.
		 */
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (2 > args.size())return MokaValue.FALSE;
			MokaValue arg1 = args.get(0);
			MokaValue arg2 = args.get(1);

			if(!arg1.cast(MOKA_VALUE_TYPE.STRING) || !arg2.cast(MOKA_VALUE_TYPE.BOOLEAN))
				return MokaValue.FALSE;

			Moka moka;
			// A true flag builds the child with this instance's owner. A false flag uses the
			// no-argument constructor.
			if(arg2.intValue!=0) moka = new Moka(owner);
			else moka = new Moka();

			boolean result = moka.executeFile(arg1.stringValue());

			if(result) return MokaValue.TRUE;
			else return MokaValue.FALSE;
		}
	}

	/**
	 * Same as execstorage, but the first argument is script text run through executeScript instead
	 * of a file path.
	 */
	class ExecScript implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (2 > args.size())return MokaValue.FALSE;
			MokaValue arg1 = args.get(0);
			MokaValue arg2 = args.get(1);

			if (!arg1.cast(MOKA_VALUE_TYPE.STRING) || !arg2.cast(MOKA_VALUE_TYPE.BOOLEAN))
			{
				return MokaValue.FALSE;
			}
			Moka moka;
			if (arg2.intValue != 0)
			{
				moka = new Moka(owner);
			}
			else
			{
				moka = new Moka();
			}

			boolean result = moka.executeScript(arg1.stringValue());

			if (result)
			{
				return MokaValue.TRUE;
			}
			else
			{
				return MokaValue.FALSE;
			}
		}
	}

	/**
	 * Like execstorage, but on success it returns a copy of the child's stack top, and on any
	 * failure it returns VOID.
	 */
	class EvalStorage implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (2 > args.size())return MokaValue.VOID;
			MokaValue arg1 = args.get(0);
			MokaValue arg2 = args.get(1);

			if(!arg1.cast(MOKA_VALUE_TYPE.STRING) || !arg2.cast(MOKA_VALUE_TYPE.BOOLEAN))
				return MokaValue.VOID;

			Moka moka;
			if(arg2.intValue!=0) moka = new Moka(owner);
			else moka = new Moka();

			// Both flags are cleared before the script runs, so they apply to this execution only.
			moka.flag_optimize = false;
			moka.flag_outputCode = false;

			boolean result = moka.executeFile(arg1.stringValue());

			if(result)
			{
				// The stack top is copied into reValue, so nothing of the child instance is handed
				// back to the caller.
				reValue.assign( moka.getStackTop() );
				return reValue;
			}
			else return MokaValue.VOID;
		}
	}

	/**
	 * Text counterpart of evalstorage: same flags, same stack-top result, and VOID on failure.
	 */
	class EvalScript implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (2 > args.size())
			{
				return MokaValue.VOID;
			}
			MokaValue arg1 = args.get(0);
			MokaValue arg2 = args.get(1);

			if (!arg1.cast(MOKA_VALUE_TYPE.STRING) || !arg2.cast(MOKA_VALUE_TYPE.BOOLEAN))
			{
				return MokaValue.VOID;
			}
			Moka moka;
			if (arg2.intValue != 0)
			{
				moka = new Moka(owner);
			}
			else
			{
				moka = new Moka();
			}

			moka.flag_optimize = false;
			moka.flag_outputCode = false;

			boolean result = moka.executeScript(arg1.stringValue());

			if (result)
			{
				reValue.assign(moka.getStackTop());
				return reValue;
			}
			else
			{
				return MokaValue.VOID;
			}
		}
	}

	class Typeof implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			// With no argument it returns NULL. Otherwise it returns what typeOf() gives for the
			// first argument, and ignores any further arguments.
			if (0 == args.size())return MokaValue.NULL;
			MokaValue value = args.get(0);

			reValue.assign(value.typeOf());
			return reValue;
		}
	}

	class GetTime implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			// Current time in milliseconds as System.currentTimeMillis reports it. No arguments
			// are read.
			reValue.assign(System.currentTimeMillis());
			return reValue;
		}
	}

	class GetDate implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			Calendar calendar = Calendar.getInstance();
			int year, month, day, hour, minute, second;

			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);//0...*
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);

			// Calendar months start at 0, hence the +1. Fields are not zero-padded, so minute 7
			// and second 3 print as "7" and "3", not "07" and "03".
			String str = year+"/"+(month+1)+"/"+day+" "+hour+":"+minute+":"+second;
			reValue.assign(str);

			return reValue;
		}
	}

	class GetDateDic implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			Calendar calendar = Calendar.getInstance();
			int year, month, day, hour, minute, second;

			year = calendar.get(Calendar.YEAR);
			// Unlike getdate, MONTH goes into the dictionary unadjusted, so January is 0 here.
			month = calendar.get(Calendar.MONTH);//0...*
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);

			// Assigning a new empty map first means keys from an earlier result are not carried
			// over into this dictionary.
			reValue.assign(new HashMap<String, MokaValue>());
			reValue.addDicValue("YEAR", new MokaValue(year));
			reValue.addDicValue("MONTH", new MokaValue(month));
			reValue.addDicValue("DAY", new MokaValue(day));
			reValue.addDicValue("HOUR", new MokaValue(hour));
			reValue.addDicValue("MINUTE", new MokaValue(minute));
			reValue.addDicValue("SECOND", new MokaValue(second));

			return reValue;
		}
	}

	class NewJavaObject implements MokaFunction.BuiltInFunction
	{
		/**
		 * With one argument, the class named by it is created through the no-argument path. With
		 * two or more, the second must be an array of constructor arguments.
		 */
		public MokaValue function(ArrayList<MokaValue> args){

			int size = args.size();
			if( size == 0 ) return MokaValue.NULL;
			MokaValue name = args.get(0);
			if( !name.cast( MOKA_VALUE_TYPE.STRING ) ) return MokaValue.NULL;
			if( size >= 2 )
			{
				MokaValue values = args.get(1);
				// Any non-array second argument gives NULL before any instance is attempted.
				if( values.type != MOKA_VALUE_TYPE.ARRAY ) return MokaValue.NULL;


				Class[] argtypes; Object[] argobjs;

				if(size >= 3)
				{
					MokaValue types = args.get(2);
					if( types.type != MOKA_VALUE_TYPE.ARRAY ) return MokaValue.NULL;
					// A third array names the parameter types explicitly. Without it, the types
					// come from the argument values.
					argtypes = jclass.getArgsTypeFromString(types.array());
					argobjs = jclass.getArgsObj(values.array());
				}
				else
				{
					argtypes = jclass.getArgsTypes(values.array());
					argobjs  = jclass.getArgsObj(values.array());
				}
				Object o = jclass.newInstance(name.stringValue(), argtypes, argobjs);

				reValue.assignJClass(o);
				return reValue;
			}
			else
			{
				// Only this single-argument path checks for a null instance. It returns NULL in
				// that case.
				Object obj = jclass.newInstance(name.stringValue());
				if(obj==null) return MokaValue.NULL;

				reValue.assignJClass(obj);
				return reValue;
			}
		}
	}

	class CallJavaClassMethod implements MokaFunction.BuiltInFunction
	{
		/**
		 * Arguments are the object, the method name, an optional array of arguments, and an
		 * optional array of type names.
		 */
		public MokaValue function(ArrayList<MokaValue> args){
			int size = args.size(); if(size < 2) return MokaValue.VOID;
			MokaValue clazz = args.get(0);
			MokaValue name = args.get(1);
			MokaValue values;
			if(size >= 3) values = args.get(2);
			else values = MokaValue.NULL;

			if(clazz.type != MOKA_VALUE_TYPE.JAVA_OBJECT || !name.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;
			// A third argument that is not an array is treated as a call with no arguments. Any
			// type array given is then ignored.
			if( !(values.type == MOKA_VALUE_TYPE.ARRAY) ) values = null;

			MokaValue types = null;
			if(size >= 4)
			{
				types = args.get(3);
				// A non-array type list gives VOID even when the call would otherwise have no
				// arguments, for example jmethod(o, "m", 1, 2).
				if( types.type != MOKA_VALUE_TYPE.ARRAY ) return MokaValue.VOID;
			}
			if(values==null){
				MokaValue re = jclass.callClassMethod(clazz.obj, name.stringValue(), null, null);
				// A null result from the helper becomes VOID, so scripts never receive a null from
				// this function.
				if(re==null) return MokaValue.VOID;
				reValue.assign(re);
				return reValue;
			}
			else
			{
				Class[] argtypes;
				if(types==null) argtypes = jclass.getArgsTypes(values.array());
				else argtypes = jclass.getArgsTypeFromString(types.array());

				Object[] argobjs = jclass.getArgsObj(values.array());
				MokaValue re = jclass.callClassMethod(clazz.obj, name.stringValue(), argtypes, argobjs);
				if(re==null) return MokaValue.VOID;
				reValue.assign(re);
				return reValue;
			}
		}
	}

	class GetJavaField implements MokaFunction.BuiltInFunction
	{
		/**
		 * The first argument must already be a Java object. Only the field name goes through a
		 * string cast.
		 */
		public MokaValue function(ArrayList<MokaValue> args){
			if( args.size() < 2 ) return MokaValue.VOID;
			MokaValue value = args.get(0);
			MokaValue key   = args.get(1);

			if(value.type != MOKA_VALUE_TYPE.JAVA_OBJECT) return MokaValue.VOID;
			if(!key.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;

			reValue.assign( jclass.getClassFieldValue(value.obj, key.stringValue()) );
			return reValue;
		}
	}

	class SetJavaField implements MokaFunction.BuiltInFunction
	{
		/**
		 * Returns the value it was given, not a value read back from the field.
		 */
		public MokaValue function(ArrayList<MokaValue> args){
			if( args.size() < 3 ) return MokaValue.VOID;
			MokaValue obj = args.get(0);
			MokaValue key = args.get(1);
			MokaValue value = args.get(2);

			if(obj.type != MOKA_VALUE_TYPE.JAVA_OBJECT) return MokaValue.VOID;
			if(!key.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;

			jclass.setClassFieldValue(obj.obj, key.stringValue(), value);
			reValue.assign( value );
			return reValue;
		}
	}

	class CallJavaStaticClassMethod implements MokaFunction.BuiltInFunction
	{
		/**
		 * The class is named by a string instead of passing an object. Otherwise the arguments are
		 * laid out as for jmethod.
		 */
		public MokaValue function(ArrayList<MokaValue> args){
			int size = args.size(); if(size < 2) return MokaValue.VOID;
			MokaValue className  = args.get(0);
			MokaValue methodName = args.get(1);


			if(!className.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;
			if(!methodName.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;
			MokaValue values; MokaValue types;
			if(size >= 3)
			{
				values = args.get(2);
				// A non-array argument list is replaced by NULL, and the lines below call array()
				// on that NULL.
				if(values.type != MOKA_VALUE_TYPE.ARRAY) values = MokaValue.NULL;
			}
			else values = MokaValue.NULL;

			if(size >= 4){
				types = args.get(3);
				// Unlike jmethod, a non-array type list is dropped here and the types are inferred
				// from the values, so it does not abort the call.
				if(types.type != MOKA_VALUE_TYPE.ARRAY) types = null;
			}
			else types = null;

			Class[] argtypes;
			if(types == null) argtypes = jclass.getArgsTypes( values.array() );
			else argtypes = jclass.getArgsTypeFromString( types.array() );
			Object[] argobjs = jclass.getArgsObj( values.array() );
			MokaValue re = jclass.callStaticClassMethod(className.stringValue(), methodName.stringValue(), argtypes, argobjs);
			reValue.assign(re);
			return reValue;
		}
	}

	class GetJavaStaticField implements MokaFunction.BuiltInFunction
	{
		/**
		 * Both class and field are given by name, and both must cast to strings.
		 */
		public MokaValue function(ArrayList<MokaValue> args){
			if( args.size() < 2 ) return MokaValue.VOID;
			MokaValue className = args.get(0);
			MokaValue fieldName   = args.get(1);

			if(!className.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;
			if(!fieldName.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;

			reValue.assign( jclass.getStaticClassFieldValue(className.stringValue(), fieldName.stringValue()) );
			return reValue;
		}
	}

	class SetJavaStaticField implements MokaFunction.BuiltInFunction
	{
		/**
		 * Like setjfield, it returns the given value, not one read back from the field.
		 */
		public MokaValue function(ArrayList<MokaValue> args){
			if( args.size() < 3 ) return MokaValue.VOID;
			MokaValue className = args.get(0);
			MokaValue fieldName   = args.get(1);
			MokaValue value = args.get(2);

			if(!className.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;
			if(!fieldName.cast(MOKA_VALUE_TYPE.STRING)) return MokaValue.VOID;

			jclass.setStaticClassFieldValue(className.stringValue(), fieldName.stringValue(), value);
			reValue.assign( value );
			return reValue;
		}
	}

	class GetJavaInteger implements MokaFunction.BuiltInFunction
	{
		/**
		 * Wraps a script number as a Java int. A missing argument or failed cast gives int 0.
		 */
		public MokaValue function(ArrayList<MokaValue> args){
			if(args.size()==0)
			{
				reValue.assignJClass(0);
				return reValue;
			}
			MokaValue value = args.get(0);

			if(!value.cast(MOKA_VALUE_TYPE.INTEGER))
			{
				reValue.assignJClass(0);
			}
			else
			{
				// The (int) cast narrows the script's integer to a Java int.
				reValue.assignJClass((int)value.intValue);
			}
			return reValue;
		}
	}

	class GetJavaFloat implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args){
			if(args.size()==0)
			{
				reValue.assignJClass(new Float(0));
				return reValue;
			}
			MokaValue value = args.get(0);

			if(!value.cast(MOKA_VALUE_TYPE.REAL))
			{
				reValue.assignJClass(new Float(0));
			}
			else
			{
				// The double value is narrowed to float precision, so 0.1 becomes the nearest
				// float, which prints as 0.10000000149011612 when widened back.
				reValue.assignJClass(new Float(value.realValue));
			}
			return reValue;
		}
	}

	class GetJavaByte implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args){
			if(args.size()==0)
			{
				reValue.assignJClass((byte)0);
				return reValue;
			}
			MokaValue value = args.get(0);

			// The integer cast is tried first and keeps only the low 8 bits, so 200 becomes -56. A
			// failed integer cast then tries BOOLEAN (true gives 1, false gives 0). Anything else
			// gives 0.
			if(value.cast(MOKA_VALUE_TYPE.INTEGER))
				reValue.assignJClass((byte)value.intValue);
			else if(value.cast(MOKA_VALUE_TYPE.BOOLEAN))
				if(value.intValue!=0) reValue.assignJClass((byte)1);
				else reValue.assignJClass((byte)0);
			else
				reValue.assignJClass((byte)0);
			return reValue;
		}
	}

	class JavaTypeOf implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args){
			if(args.size()==0) return MokaValue.NULL;
			MokaValue value = args.get(0);

			if(value.type != MOKA_VALUE_TYPE.JAVA_OBJECT) return MokaValue.NULL;
			// Gives the class's binary name, for example java.lang.String, from
			// getClass().getName().
			reValue.assign( value.obj.getClass().getName() );
			return reValue;
		}
	}

	// ############################################################## 入出力系
	/**
	 * print(arg, arg...)
	 */
	class Print implements MokaFunction.BuiltInFunction
	{
		/**
		 * Joins every argument's string form with no separator, so print("a", 1, "b") writes and
		 * returns "a1b".
		 */
		public MokaValue function(ArrayList<MokaValue> args)
		{
			int size = args.size();

			StringBuilder sb = new StringBuilder();
			for(int i=0;i<size;i++)
				sb.append(args.get(i));
			String valueStr = sb.toString();

			// Writes to System.out with no newline and no flush.
			System.out.print(valueStr);
			reValue.assign(valueStr);
			return reValue;
		}
	}

	/**
	 * println(arg, arg...)
	 */
	class Println implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			int size = args.size();

			StringBuilder sb = new StringBuilder();
			for(int i=0;i<size;i++)
				sb.append(args.get(i));
			String valueStr = sb.toString();

			// The newline goes to the output only. The returned string does not contain it.
			System.out.print(valueStr);
			System.out.print('\n');
			reValue.assign(valueStr);
			return reValue;
		}
	}

	/**
	 * fread("filename"[,"char encoding"])
	 */
	class FileRead implements MokaFunction.BuiltInFunction
	{
		/**
		 * Reads the whole file into memory and decodes it. A missing file, read error or unknown
		 * encoding gives NULL, and the default encoding is UTF-8.
		 */
		public MokaValue function(ArrayList<MokaValue> args){
			if( args.size() == 0 ) return MokaValue.NULL;
			MokaValue v = args.get(0);
			if( !v.cast(MOKA_VALUE_TYPE.STRING) ) return MokaValue.NULL;
			String encoding;
			if( args.size() >= 2 ){
				MokaValue tmp = args.get(1);
				if( tmp.cast(MOKA_VALUE_TYPE.STRING) ) encoding = tmp.stringValue();
				else encoding = "UTF-8";
			}
			else
			{
				encoding = "UTF-8";
			}

			String filename = v.stringValue();
			File file = new File(filename);

			if(!file.exists()) return MokaValue.NULL;

			long size = file.length();

			// A Java array can hold at most Integer.MAX_VALUE elements, so files that large are
			// refused before allocating.
			if(size>=Integer.MAX_VALUE)return MokaValue.NULL;

			byte[] array = new byte[(int)size];

			try(FileInputStream fis = new FileInputStream(file)){
				// Makes a single read call into the whole-file buffer.
				fis.read(array);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return MokaValue.NULL;
			}

			try
			{
				reValue.assign(new String(array, encoding));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return MokaValue.NULL;
			}

			return reValue;
		}
	}

	/**
	 * fwrite("filename","data"[,"char encoding"])
	 */
	class FileWrite implements MokaFunction.BuiltInFunction
	{
		/**
		 * Writes text to the named file. The path and data must cast to strings, an optional third
		 * argument sets the encoding, and the default is UTF-8.
		 */
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (2 > args.size()) return MokaValue.FALSE;
			MokaValue v1 = args.get(0);
			MokaValue v2 = args.get(1);
			if(!v1.cast(MOKA_VALUE_TYPE.STRING) || !v2.cast(MOKA_VALUE_TYPE.STRING))
				return MokaValue.FALSE;

			String encoding;
			if(args.size()>=3)
			{
				MokaValue tmp = args.get(2);
				if(tmp.cast(MOKA_VALUE_TYPE.STRING))
					encoding = tmp.stringValue();
				else
					encoding = "UTF-8";
			}
			else
			{
				encoding = "UTF-8";
			}

			FileOutputStream fos = null;
			File file = new File(v1.stringValue());

			try
			{
				// Called before the file is opened for writing. Any exception it throws is caught
				// below and gives FALSE.
				MokaUtil.mkdir(file);

				// The text is encoded first, so an unknown encoding leaves the file as it was.
				byte[] data = v2.stringValue().getBytes(encoding);
				// FileOutputStream without an append flag replaces any existing contents.
				fos = new FileOutputStream(file);
				try{ fos.write(data); }
				finally{ fos.close(); }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Every failure, including an encoding error or an I/O error, prints a stack trace
				// and returns FALSE.
				return MokaValue.FALSE;
			}

			return MokaValue.TRUE;
		}
	}


	// ############################################################## String系
	/**
	 *  strsplit("str", "regex")
	 *    文字列を区切り文字列で分割します。
	 *    分割した文字列の配列が返ります。
	 */
	class StrSplit implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(2>args.size()) return MokaValue.NULL;
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if(!value1.cast(MOKA_VALUE_TYPE.STRING) || !value2.cast(MOKA_VALUE_TYPE.STRING))
				return MokaValue.NULL;

			// The separator is a regular expression, and String.split drops trailing empty pieces.
			// For example, strsplit("a,b,,", ",") gives ["a","b"], and strsplit("a.b", ".") gives
			// an empty array.
			String[] strs = value1.stringValue().split(value2.stringValue());
			int len = strs.length;

			ArrayList<MokaValue> array = new ArrayList<>();
			for (int i = 0; i < len; i++)
			{
				array.add(new MokaValue(strs[i]));
			}

			reValue.assign(array);
			return reValue;
		}
	}

	class StrLen implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			// Set to -1 first so that both early returns below report failure without assigning
			// again.
			reValue.assign(-1L); // 失敗時は-1
			if (0 == args.size()) return reValue;

			MokaValue v = args.get(0);
			// Checks the type exactly with no cast, so a number such as 123 gives -1 rather than
			// 3.
			if (v.type != MOKA_VALUE_TYPE.STRING) return reValue;

			reValue.assign(v.stringValue().length());
			return reValue;
		}
	}

	class StrChr implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (2 > args.size()) return MokaValue.NULL;

			MokaValue str = args.get(0);
			MokaValue index  = args.get(1);
			// Both types must match exactly, with no cast, so a string index such as "1" gives
			// NULL.
			if(str.type!=MOKA_VALUE_TYPE.STRING || index.type!=MOKA_VALUE_TYPE.INTEGER)
			{
				return MokaValue.NULL;
			}

			// A negative index or one at or past the end gives NULL. A valid index gives a
			// one-character string.
			if (index.intValue >= 0 && str.stringValue().length() > index.intValue)
			{
				// For example, strchr("abc", 1) returns "b".
				String r = String.valueOf(str.stringValue().charAt((int)index.intValue));
				reValue.assign(r);
				return reValue;
			}
			else
			{
				return MokaValue.NULL;
			}
		}
	}

	class StrSub implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			int size = args.size();
			if(2>size)return MokaValue.NULL;

			MokaValue arg1 = args.get(0);
			if(!arg1.cast(MOKA_VALUE_TYPE.STRING))return MokaValue.NULL;

			int s, e, len = arg1.stringValue().length();

			// The two-argument form runs from the start index to the end. For example,
			// strsub("hello", 3) gives "lo", and strsub("hello", 5) gives "".
			if(size == 2){
				MokaValue arg2 = args.get(1);
				if(!arg2.cast(MOKA_VALUE_TYPE.INTEGER))return MokaValue.NULL;
				s = (int)arg2.intValue;
				e = len;
			}
			else{
				MokaValue arg2 = args.get(1);
				MokaValue arg3 = args.get(2);
				if(!arg2.cast(MOKA_VALUE_TYPE.INTEGER) || !arg3.cast(MOKA_VALUE_TYPE.INTEGER)) return MokaValue.NULL;
				s = (int)arg2.intValue;
				e = (int)arg3.intValue;
				// An end past the string is clamped to its length, so strsub("hello", 1, 10) gives
				// "ello". An empty range such as (3, 3) gives NULL.
				if(e>len) e=len;
				if(s >= e) return MokaValue.NULL;
			}
			// A negative start, or one past the end, gives NULL too.
			if(s < 0 || s > e) return MokaValue.NULL;

			// Reached only with 0 <= s <= e <= len, so substring cannot throw here.
			String r = arg1.stringValue().substring(s, e);
			reValue.assign(r);
			return reValue;
		}
	}

	class StrPos implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			reValue.assign(-1L); // 見つからない場合は-1
			// Fewer than two arguments, or non-string arguments, leave the preset -1 as the
			// result.
			if (2 > args.size()) return reValue;

			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if(value1.type==MOKA_VALUE_TYPE.STRING&&value2.type==MOKA_VALUE_TYPE.STRING)
			{
				// indexOf gives -1 when there is no match, and 0 for an empty search string. For
				// example, strpos("abcabc", "c") gives 2.
				int index = value1.stringValue().indexOf(value2.stringValue());
				reValue.assign(index);
			}

			return reValue;
		}
	}

	class StrLastPos implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			reValue.assign(-1L); // 見つからない場合は-1
			if (2 > args.size()) return reValue;

			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if(value1.type==MOKA_VALUE_TYPE.STRING&&value2.type==MOKA_VALUE_TYPE.STRING)
			{
				// lastIndexOf finds the last match. For example, strlpos("abcabc", "c") gives 5,
				// and an empty search string gives the length, 6.
				int index = value1.stringValue().lastIndexOf(value2.stringValue());
				reValue.assign(index);
			}

			return reValue;
		}
	}

	class ToLower implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if (!value.cast(MOKA_VALUE_TYPE.STRING))
			{
				return MokaValue.NULL;
			}
			// toLowerCase() with no argument uses the default locale.
			reValue.assign(value.stringValue().toLowerCase());
			return reValue;
		}
	}

	class ToUpper implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if (!value.cast(MOKA_VALUE_TYPE.STRING))
			{
				return MokaValue.NULL;
			}
			// toUpperCase() with no argument uses the default locale.
			reValue.assign(value.stringValue().toUpperCase());
			return reValue;
		}
	}

	class IsInt implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.FALSE;
			MokaValue value = args.get(0);

			// TRUE only when the value casts to a string and then to an integer. If the string
			// cast fails, the integer cast is never tried.
			if(value.cast(MOKA_VALUE_TYPE.STRING) && value.cast(MOKA_VALUE_TYPE.INTEGER)) return MokaValue.TRUE;
			else return MokaValue.FALSE;
		}
	}

	class IsReal implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.FALSE;
			MokaValue value = args.get(0);

			// Same order as isint, but the second cast is to REAL.
			if(value.cast(MOKA_VALUE_TYPE.STRING) && value.cast(MOKA_VALUE_TYPE.REAL)) return MokaValue.TRUE;
			else return MokaValue.FALSE;
		}
	}

	class StrTrim implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) { reValue.assign("");return reValue; }
			MokaValue value = args.get(0);
			if(value.cast(MOKA_VALUE_TYPE.STRING)){
				// Only tabs and spaces are removed from each end, plus U+3000 when the second
				// argument is true. Other whitespace stays, so "\n a " becomes "\n a".
				if(args.size() >= 2 && args.get(1).getBoolValue()==1) // 全角スペースも除去
					reValue.assign(value.stringValue().replaceAll("^[\\t \u3000]*", "").replaceAll("[\\t \u3000]*$", ""));
				else
					reValue.assign(value.stringValue().replaceAll("^[\\t ]*", "").replaceAll("[\\t ]*$", ""));
			}
			else
			{
				reValue.assign("");
			}
			return reValue;
		}
	}

	class ReplaceAll implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args){
			int size = args.size();
			if(size < 3) reValue.assign("");
			else
			{
				MokaValue str = args.get(0);
				MokaValue src = args.get(1);
				MokaValue dst = args.get(2);
				if(str.cast(MOKA_VALUE_TYPE.STRING) && src.cast(MOKA_VALUE_TYPE.STRING) && dst.cast(MOKA_VALUE_TYPE.STRING))
				{
					try{
						// The pattern is a regular expression and the replacement may refer to
						// groups. For example, replaceall("a.b", ".", "-") gives "---", because
						// "." matches any character.
						reValue.assign( str.stringValue().replaceAll(src.stringValue(), dst.stringValue()) );
					}
					catch( Exception e ){
						// A bad pattern or replacement, such as a lone "$", throws inside
						// replaceAll. It becomes "" here instead of an error.
						reValue.assign("");
					}
				}
				else reValue.assign("");
			}

			return reValue;
		}
	}

	class ReplaceFirst implements MokaFunction.BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args){
			int size = args.size();
			if(size < 3) reValue.assign("");
			else
			{
				MokaValue str = args.get(0);
				MokaValue src = args.get(1);
				MokaValue dst = args.get(2);
				if(str.cast(MOKA_VALUE_TYPE.STRING) && src.cast(MOKA_VALUE_TYPE.STRING) && dst.cast(MOKA_VALUE_TYPE.STRING))
				{
					try{
						// Only the first regex match is replaced. For example, replacefirst("aaa",
						// "a", "b") gives "baa". Failures give "" as in replaceall.
						reValue.assign( str.stringValue().replaceFirst(src.stringValue(), dst.stringValue()) );
					}
					catch( Exception e ){
						reValue.assign("");
					}
				}
				else reValue.assign("");
			}

			return reValue;
		}
	}

	// ############################################################## 算術系
	class Sin implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) ){
				// The argument is in radians, as Math.sin expects.
				reValue.assign( Math.sin( value.realValue ) );
				return reValue;
			}
			return MokaValue.NULL;
		}
	}

	class Cos implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) ){
				reValue.assign( Math.cos( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Tan implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) ){
				reValue.assign( Math.tan( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class ArcSin implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				reValue.assign( Math.asin( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class ArcCos implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				reValue.assign( Math.acos( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class ArcTan implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				reValue.assign( Math.atan( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class ArcTan2 implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(2 > args.size()) return MokaValue.NULL;

			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if( value1.cast(MOKA_VALUE_TYPE.REAL)&&value2.cast(MOKA_VALUE_TYPE.REAL) )
			{
				// The first argument is y and the second is x. For example, atan2(1, 0) gives π/2.
				reValue.assign( Math.atan2( value1.realValue,value2.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Abs implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				reValue.assign( Math.abs( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Sqrt implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				// Negative input gives NaN from Math.sqrt, not NULL.
				reValue.assign( Math.sqrt( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Cbrt implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				reValue.assign( Math.cbrt( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Exp implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				reValue.assign( Math.exp( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Log implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				// Natural logarithm. Math.log(0) gives negative infinity, and a negative input
				// gives NaN.
				reValue.assign( Math.log( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Log10 implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size()) return MokaValue.NULL;

			MokaValue value = args.get(0);
			if( value.cast(MOKA_VALUE_TYPE.REAL) )
			{
				reValue.assign( Math.log10( value.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Max implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(2 > args.size()) return MokaValue.NULL;

			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);

			// Two integers keep an integer result. If either argument is REAL the result is REAL.
			// Any other type is cast to REAL, and the result is NULL if that fails.
			switch(value1.type)
			{
			case MOKA_VALUE_TYPE.INTEGER:
				switch( value2.type )
				{
				case MOKA_VALUE_TYPE.INTEGER: reValue.assign( Math.max( value1.intValue, value2.intValue )); break;
				// Mixing types widens the integer, so max(2, 1.5) gives 2.0, not 2.
				case MOKA_VALUE_TYPE.REAL: reValue.assign( Math.max( value1.intValue, value2.realValue )); break;
				default:
					if(value1.cast(MOKA_VALUE_TYPE.REAL)&&value2.cast(MOKA_VALUE_TYPE.REAL)){
						reValue.assign( Math.max( value1.realValue, value2.realValue ) );
					}
					else return MokaValue.NULL;
				}
				// Only the INTEGER branch returns here. The REAL branch carries on to the trailing
				// block below.
				return reValue;
			case MOKA_VALUE_TYPE.REAL:
				switch( value2.type )
				{
				case MOKA_VALUE_TYPE.INTEGER: reValue.assign( Math.max( value1.realValue, value2.intValue )); break;
				case MOKA_VALUE_TYPE.REAL: reValue.assign( Math.max( value1.realValue, value2.realValue )); break;
				default:
					if(value1.cast(MOKA_VALUE_TYPE.REAL)&&value2.cast(MOKA_VALUE_TYPE.REAL)){
						reValue.assign( Math.max( value1.realValue, value2.realValue ) );
					}
					else return MokaValue.NULL;
				}
			}

			// Runs for a first argument that is neither INTEGER nor REAL, and again after the REAL
			// branch. In both cases it casts to REAL and assigns the larger value, so max("3", 2)
			// gives 3.0 if "3" casts.
			if( value1.cast(MOKA_VALUE_TYPE.REAL)&&value2.cast(MOKA_VALUE_TYPE.REAL) ){
				reValue.assign( Math.max( value1.realValue, value2.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Min implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(2 > args.size()) return MokaValue.NULL;

			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);

			// Same type rules as max: two integers stay integer, and every other case goes through
			// REAL.
			switch(value1.type)
			{
			case MOKA_VALUE_TYPE.INTEGER:
				switch( value2.type )
				{
				case MOKA_VALUE_TYPE.INTEGER: reValue.assign( Math.min( value1.intValue, value2.intValue )); break;
				case MOKA_VALUE_TYPE.REAL: reValue.assign( Math.min( value1.intValue, value2.realValue )); break;
				default:
					if(value1.cast(MOKA_VALUE_TYPE.REAL)&&value2.cast(MOKA_VALUE_TYPE.REAL)){
						reValue.assign( Math.min( value1.realValue, value2.realValue ) );
					}
					else return MokaValue.NULL;
				}
				// As in max, the REAL branch has no return and ends in the trailing block, which
				// computes the same minimum again as REAL.
				return reValue;
			case MOKA_VALUE_TYPE.REAL:
				switch( value2.type )
				{
				case MOKA_VALUE_TYPE.INTEGER: reValue.assign( Math.min( value1.realValue, value2.intValue )); break;
				case MOKA_VALUE_TYPE.REAL: reValue.assign( Math.min( value1.realValue, value2.realValue )); break;
				default:
					if(value1.cast(MOKA_VALUE_TYPE.REAL)&&value2.cast(MOKA_VALUE_TYPE.REAL)){
						reValue.assign( Math.min( value1.realValue, value2.realValue ) );
					}
					else return MokaValue.NULL;
				}
			}

			if( value1.cast(MOKA_VALUE_TYPE.REAL)&&value2.cast(MOKA_VALUE_TYPE.REAL) ){
				reValue.assign( Math.min( value1.realValue, value2.realValue ) );
				return reValue;
			}
			else return MokaValue.NULL;
		}
	}

	class Rand implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			// Math.random gives a double in [0, 1). Arguments are ignored.
			reValue.assign( Math.random() );
			return reValue;
		}
	}

	class Pow implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(2 > args.size()) return MokaValue.NULL;

			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);

			if( value1.cast(MOKA_VALUE_TYPE.REAL)&&value2.cast(MOKA_VALUE_TYPE.REAL) )
			{
				// Both operands go through REAL, so pow(2, 3) gives 8.0, not an integer.
				reValue.assign( Math.pow( value1.realValue, value2.realValue ) );
				return reValue;
			}

			return MokaValue.NULL;
		}
	}


	// ############################################################## 配列系
	/**
	 * arraysave(配列)
	 * 配列を文字列化します。
	 * a=[2,"aa",{"b":3},{"d":[1,2,3]}];
	 * b=arraysave(a);
	 * b => [2,"aa",{"b":3},{"d":[1,2,3]}]
	 */
	class ArraySave implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size()) return MokaValue.NULL;
			MokaValue array = args.get(0);
			if(array.type != MOKA_VALUE_TYPE.ARRAY) return MokaValue.NULL;

			// Only a real array is accepted, with no cast. The text is built by SaveArrays.
			reValue.assign( SaveArrays.saveArray(array, 0) );
			return reValue;
		}
	}

	/**
	 * arrayload(文字列)
	 * 文字列を配列に変換します。
	 * b = "[1,2,3, [4,5,6]]";
	 * array = arrayload(b);
	 * print(array); => [1,2,3,[4,5,6]]
	 */
	class ArrayLoad implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size()) return MokaValue.NULL;
			MokaValue str = args.get(0);
			if(str.type != MOKA_VALUE_TYPE.STRING) return MokaValue.NULL;

			// Returned directly instead of through reValue. If the parser returns null, call()
			// substitutes reValue2.
			MokaValue array = SaveArrays.loadArray(str);

			return array;
		}
	}

	/**
	 * arraycount(配列)
	 * 配列の要素数を返します。
	 * 失敗時は-1が返ります
	 */
	class ArrayCount implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			// MINUSONE marks failure, so an empty array, which gives 0, is distinct from a
			// non-array.
			if(0 == args.size()) return MokaValue.MINUSONE;
			MokaValue value = args.get(0);
			if(value.type != MOKA_VALUE_TYPE.ARRAY)return MokaValue.MINUSONE;

			reValue.assign( value.array().size() );
			return reValue;
		}
	}

	/**
	 * arraydel(配列, 番号)
	 * 内部に含まれる値を削除します
	 */
	class ArrayDelete implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (2 > args.size())return MokaValue.FALSE;
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if(value1.type==MOKA_VALUE_TYPE.ARRAY && value2.cast(MOKA_VALUE_TYPE.INTEGER) )
			{
				// The index is range-checked before removal. For example, arraydel(["a","b","c"],
				// 1) leaves ["a","c"] and gives TRUE, while index 3 gives FALSE.
				if( value2.intValue >= 0 && value2.intValue < value1.array().size() )
				{
					value1.array().remove((int)value2.intValue);
					return MokaValue.TRUE;
				}
			}

			return MokaValue.FALSE;
		}
	}

	/**
	 * arrayreverse(配列)
	 * 配列の順序を逆転させます。
	 * =>逆順になった要素を新しく生成するので注意
	 */
	class ArrayReverse implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size())return MokaValue.NULL;
			MokaValue value = args.get(0);
			if(value.type != MOKA_VALUE_TYPE.ARRAY) return MokaValue.NULL;

			int size = value.array().size();
			ArrayList<MokaValue> list = new ArrayList<MokaValue>();
			for(int i=size-1;i>=0;i--)
			{
				// Walks from the last index down to 0, wrapping each element in a new MokaValue
				// built from it.
				list.add(new MokaValue(value.array().get(i)));
			}

			reValue.assign(list);
			return reValue;
		}
	}

	/**
	 * arraycopy(配列)
	 * 配列を複製します。内部の要素も新たに生成されます。計算量はO(n)となります。
	 * a=["a","b","c"]
	 * b=arraycopy(a)
	 * => b=["a","b","c"]
	 */
	class ArrayCopy implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size())return MokaValue.NULL;
			MokaValue value = args.get(0);
			if(value.type != MOKA_VALUE_TYPE.ARRAY) return MokaValue.NULL;

			int size = value.array().size();
			ArrayList<MokaValue> list = new ArrayList<>();

			for(int i=0;i<size;i++)
			{
				// Same as arrayreverse but keeps the order, so the result is a new list of new
				// element wrappers.
				list.add(new MokaValue(value.array().get(i)));
			}

			reValue.assign(list);
			return reValue;
		}
	}

	// ############################################################## 辞書系
	/**
	 * dicsave(辞書)
	 * 辞書を文字列化します。
	 * a={"arg1":2,"arg2":"aa","arg3":{"b":3},"arg4":{"d":[1,2,3]}};
	 * b=dicsave(a);
	 * b => {"arg1":2,"arg2":"aa","arg3":{"b":3},"arg4":{"d":[1,2,3]}}
	 */
	class DicSave implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size()) return MokaValue.NULL;
			MokaValue dic = args.get(0);
			if(dic.type != MOKA_VALUE_TYPE.DIC) return MokaValue.NULL;

			// Only a real dictionary is accepted, with no cast. The text is built by SaveArrays.
			reValue.assign( SaveArrays.saveDic(dic, 0) );
			return reValue;
		}
	}

	/**
	 * dicload(文字列)
	 * 文字列を辞書に変換します。
	 * b = "{"arg1":2,"arg2":"aa","arg3":{"b":3},"arg4":[1,2,3]}";
	 * dic = dicload(b);
	 * print(dic); => {"arg1":2,"arg2":"aa","arg3":{"b":3},"arg4":[1,2,3]}
	 */
	class DicLoad implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size()) return MokaValue.NULL;
			MokaValue str = args.get(0);
			if(str.type != MOKA_VALUE_TYPE.STRING) return MokaValue.NULL;

			// Like arrayload, the parser's result is returned as is, not copied into reValue.
			MokaValue dic = SaveArrays.loadDic(str);

			return dic;
		}
	}

	/**
	 * diccount(辞書)
	 * 辞書の要素数を返します。
	 * 失敗時は-1が返ります
	 */
	class DicCount implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size()) return MokaValue.MINUSONE;
			MokaValue value = args.get(0);
			if(value.type != MOKA_VALUE_TYPE.DIC)return MokaValue.MINUSONE;

			reValue.assign( value.dic().size() );
			return reValue;
		}
	}

	/**
	 * dicdel(辞書, キー)
	 * 内部に含まれる値を削除します
	 */
	class DicDelete implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if (2 > args.size())return MokaValue.FALSE;
			MokaValue value1 = args.get(0);
			MokaValue value2 = args.get(1);
			if(value1.type==MOKA_VALUE_TYPE.DIC && value2.cast(MOKA_VALUE_TYPE.STRING) )
			{
				// An absent key gives FALSE, so callers can tell a real deletion from a no-op.
				if( value1.dic().containsKey(value2.stringValue()) )
				{
					value1.dic().remove(value2.stringValue());
					return MokaValue.TRUE;
				}
			}

			return MokaValue.FALSE;
		}
	}

	/**
	 * diccopy(辞書)
	 * 辞書を複製します。内部の要素も新たに生成されます。計算量はO(n)となります。
	 * a={"a":1,"b":2}
	 * b=diccopy(a)
	 * => b={"a":1,"b":2}
	 */
	class DicCopy implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size())return MokaValue.NULL;
			MokaValue value = args.get(0);
			if(value.type != MOKA_VALUE_TYPE.DIC) return MokaValue.NULL;

			HashMap<String,MokaValue> dic = new HashMap<String,MokaValue>();
			for(String key : value.dic().keySet())
			{
				// Each value is wrapped in a new MokaValue built from the original. The keys are
				// the same strings.
				dic.put( key, new MokaValue( value.dic().get(key)) );
			}

			reValue.assign(dic);
			return reValue;
		}
	}

	/**
	 * dickeys(辞書)
	 * 辞書のキーを配列化して、返します。
	 * a={"b":"value1","c":"value2","a":3} => ["b","c","a"]
	 */
	class DicKeys implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size())return MokaValue.NULL;
			MokaValue dic = args.get(0);
			if(dic.type != MOKA_VALUE_TYPE.DIC) return MokaValue.NULL;

			ArrayList<MokaValue> array = new ArrayList<MokaValue>();
			// Keys come out in keySet iteration order.
			for(String key : dic.dic().keySet())
			{
				array.add(new MokaValue(key));
			}

			reValue.assign(array);
			return reValue;
		}
	}

	/**
	 * dicvalues(辞書)
	 * 辞書の値を配列化して、返します。
	 * a={"b":"value1","c":"value2","a":3} => ["value1","value2",3]
	 */
	class DicValues implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size())return MokaValue.NULL;
			MokaValue dic = args.get(0);
			if(dic.type != MOKA_VALUE_TYPE.DIC) return MokaValue.NULL;

			ArrayList<MokaValue> array = new ArrayList<>();
			for(String key : dic.dic().keySet())
			{
				// Values come out in keySet iteration order, each wrapped in a new MokaValue.
				array.add(new MokaValue(dic.dic().get(key)));
			}

			reValue.assign(array);
			return reValue;
		}
	}

	/**
	 * dicsplit(辞書)
	 * 辞書のキーと値をそれぞれ配列化して、返します。
	 * a={"b":"value2","c":"value1","a":3} => {"keys":["b","c","a"], "values":["value2","value1",3]}
	 */
	class DicSplit implements BuiltInFunction
	{
		public MokaValue function(ArrayList<MokaValue> args)
		{
			if(0 == args.size())return MokaValue.NULL;
			MokaValue dic = args.get(0);
			if(dic.type != MOKA_VALUE_TYPE.DIC) return MokaValue.NULL;

			ArrayList<MokaValue> keys   = new ArrayList<>();
			ArrayList<MokaValue> values = new ArrayList<>();
			// Keys and values are collected in the same pass, so the value at each position of
			// "values" belongs to the key at the same position of "keys".
			for(String key : dic.dic().keySet())
			{
				keys.add(new MokaValue(key));
				values.add(new MokaValue(dic.dic().get(key)));
			}

			reValue.assign(new HashMap<String,MokaValue>());
			reValue.addDicValue("keys"  , new MokaValue(keys));
			reValue.addDicValue("values", new MokaValue(values));
			return reValue;
		}
	}



	// ############################################################## 共通系
	class Length implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size())return MokaValue.MINUSONE;
			MokaValue value = args.get(0);
			// Exact type only, with no cast. A string gives its character count, an array its
			// size, a dictionary its entry count, and anything else MINUSONE.
			switch( value.type ){
			case MOKA_VALUE_TYPE.STRING:
				reValue.assign(value.stringValue().length());
				return reValue;
			case MOKA_VALUE_TYPE.ARRAY:
				reValue.assign(value.array().size());
				return reValue;
			case MOKA_VALUE_TYPE.DIC:
				reValue.assign(value.dic().size());
				return reValue;
			}
			return MokaValue.MINUSONE;
		}
	}

	class Copy implements MokaFunction.BuiltInFunction{
		public MokaValue function(ArrayList<MokaValue> args){
			if(0 == args.size())return MokaValue.VOID;
			MokaValue value = args.get(0);
			switch( value.type ){
			// Same result as arraycopy.
			case MOKA_VALUE_TYPE.ARRAY:
			{
				int size = value.array().size();
				ArrayList<MokaValue> list = new ArrayList<>();

				for(int i=0;i<size;i++)
					list.add(new MokaValue( value.array().get(i) ));

				reValue.assign(list);
				return reValue;
			}
			// Same result as diccopy.
			case MOKA_VALUE_TYPE.DIC:
			{
				HashMap<String,MokaValue> dic = new HashMap<>();
				for(String key : value.dic().keySet())
					dic.put( key, new MokaValue( value.dic().get(key) ) );

				reValue.assign(dic);
				return reValue;
			}
			// Any other type is assigned into reValue as it is, so scalars come back as a value
			// held in the shared result object.
			default:
				reValue.assign(value);
				return reValue;
			}
		}
	}

}
