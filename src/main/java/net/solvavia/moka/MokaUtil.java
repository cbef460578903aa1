/*
 * Creates a path's missing parent folders, then removes the path itself.
 */
package net.solvavia.moka;

import java.io.File;

/**
 * Mokaプログラミング言語のためのUtilクラス
 */
class MokaUtil {

	//存在しなければ親フォルダまでを作成する(指定したパス自体は削除する)
	public static void mkdir(File dir){
		if(dir.exists()) return;
		dir.mkdirs();
		dir.delete();
	}
	
	
}
