/*
 * Finds Android resource ids by reflection on the app's generated R class, reading field var_name
 * of the nested class named package + ".R$" + class_name. A null or empty argument, or any lookup
 * failure, yields -1, and the string helper then returns null.
 */
package com.tellatra.level;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;

public class ResourceIdHelper {
	public static int getResourceId(Context myContext,String class_name,String var_name) {
		int id = -1;
		if (myContext!= null && !TextUtils.isEmpty(class_name) && !TextUtils.isEmpty(var_name)) {
			try {
				String inClass_name = myContext.getPackageName() + ".R$" + class_name;
		        Class<?> clazz = Class.forName(inClass_name);
		        Field field = clazz.getField(var_name);
		        id = field.getInt(clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id;
	}
	public static String getCustomVarInStringResource(Context myContext,String var_name) {
		String res = null;
		int ID = getResourceId(myContext,"string",var_name);
		if (ID != -1)
			res = myContext.getString(ID);
		return res;
	}
	
}
