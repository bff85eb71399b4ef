package com.selvidex.ewan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestUtils {

	/**
	 * 读取 AndroidManifest.xml 中 application 的 meta-data
	 * @param context 上下文
	 * @param name meta-data 名称
	 * @return 值的文本(数字值也以文本返回), 不存在时返回 null
	 */
	public static String getManifestString(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			Object value = metaData == null ? null : metaData.get(name);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
