/*
 * Finds a string by trying each ValueSource in declaration order and keeps the first value found
 * in a static cache. resolve reads the volatile cache without locking, then rechecks it under the
 * class lock so only one thread runs the sources. A source that throws a is skipped, and the first
 * non-null value is returned. If no source gives one, a is thrown. enforcePermission throws
 * SecurityException unless this package holds the named permission.
 */
package com.pribetra.plugin.e;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 静态工具类, 依次尝试各来源获取值并缓存
 */
public class ValueResolver {

    private static volatile String cachedValue ;

    public static String resolve(Context context,boolean cache) throws com.pribetra.plugin.b.a {
        String v = cachedValue ;
        if(v == null){
            synchronized(ValueResolver.class ){
                v = cachedValue ;
                if(v == null ){
                    for(ValueSource resolver: ValueSource.values()){
                        try {
                            v = resolver.readChecked(context) ;
                            cachedValue = v ;
                        } catch (com.pribetra.plugin.b.a e) {
                            v = null ;
                        }
                        if(v != null ) return v ;
                    }
                    throw new com.pribetra.plugin.b.a() ;
                }
            }
        }
        return v ;
    }

    static void enforcePermission(Context context, String permission) {
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission " + permission + " is required");
        }
    }
}
