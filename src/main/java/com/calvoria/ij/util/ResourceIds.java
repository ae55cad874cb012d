/*
 * Looks up the host application's resource IDs by name through reflection on its generated R inner
 * classes, falling back to Resources.getIdentifier when an R class could not be loaded.
 * getInstance builds one shared instance, whose constructor tries to load each of the seven R
 * classes; the typed getters all route through getResourceId. Styleable IDs and arrays are found
 * by scanning the fields of R's styleable class.
 */
package com.calvoria.ij.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

import lombok.SneakyThrows;

/**
 * Android资源文件常用的资源类
 */
public class ResourceIds {
    private static final String TAG = ResourceIds.class.getName();

    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed to later
     * calls is ignored.
     */
    private static ResourceIds instance;

    /**
     * Holds the application context, so the shared instance keeps no Activity alive.
     */
    private Context context;

    // For Resources
    private static Class<?> drawableClass = null;

    /**
     * Like drawableClass, each of these static fields is set by the constructor and stays null
     * when its R class is not found; lookups of that type then go through getIdentifier.
     */
    private static Class<?> layoutClass = null;

    private static Class<?> idClass = null;

    private static Class<?> animClass = null;

    private static Class<?> styleClass = null;

    private static Class<?> stringClass = null;

    private static Class<?> arrayClass = null;


    public static ResourceIds getInstance(Context ctx) {
        if (instance == null) {
            instance = new ResourceIds(ctx);
        }
        return instance;
    }

    private ResourceIds(Context ctx) {
        // Each class is loaded in its own try, so one missing resource type does not stop the
        // others from loading.
        this.context = ctx.getApplicationContext();

        try{
            drawableClass = Class.forName(context.getPackageName() + ".R$drawable");
        }catch (ClassNotFoundException e){
            Log.e(TAG, e.getMessage());
        }


        try{
            layoutClass = Class.forName(context.getPackageName() + ".R$layout");
        }catch (ClassNotFoundException e){
            Log.e(TAG, e.getMessage());
        }

        try{
            idClass = Class.forName(context.getPackageName() + ".R$id");
        }catch (ClassNotFoundException e){
            Log.e(TAG, e.getMessage());
        }

        try{
            animClass = Class.forName(context.getPackageName() + ".R$anim");
        }catch (ClassNotFoundException e){
            Log.e(TAG, e.getMessage());
        }

        try{
            styleClass = Class.forName(context.getPackageName() + ".R$style");
        }catch (ClassNotFoundException e){
            Log.e(TAG, e.getMessage());
        }

        try{
            stringClass = Class.forName(context.getPackageName() + ".R$string");
        }catch (ClassNotFoundException e){
            Log.e(TAG, e.getMessage());
        }

        try{
            arrayClass = Class.forName(context.getPackageName() + ".R$array");
        }catch (ClassNotFoundException e){
            Log.e(TAG, e.getMessage());
        }
    }

    public int getDrawableId(String field) {
        return getResourceId(drawableClass, field, "drawable");
    }

    public int getLayoutId(String field) {
        return getResourceId(layoutClass, field, "layout");
    }

    public int getViewId(String field) {
        return getResourceId(idClass, field, "id");
    }

    public int getAnimId(String field) {
        return getResourceId(animClass, field, "anim");
    }

    public int getStyleId(String field) {
        return getResourceId(styleClass, field, "style");
    }
    public int getStringId(String field) {
        return getResourceId(stringClass, field, "string");
    }
    public int getArrayId(String field) {
        return getResourceId(arrayClass, field, "array");
    }

    @SneakyThrows
    private int getResourceId(Class<?> clz, String field, String type) {
        if(clz == null){
            Log.i(TAG, "getRes(null,"+field+")");
            int id = context.getResources().getIdentifier(field, type, context.getPackageName());
            if(id == 0) throw new IllegalArgumentException("ResClass is not initialized. Please make sure you have added neccessary resources. Also make sure you have "+context.getPackageName()+".R$* configured in obfuscation. field="+field);
            return id;
        }

        try {
            Field idField = clz.getField(field);
            // The field is static, so the object passed to getInt is ignored.
            return idField.getInt(field);
        } catch (Exception e) {
            Logger.error(TAG, "getRes(" + clz.getName() + ", " + field + ")", e);
            Logger.error(TAG, "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ", e);
            // The failure is logged twice through Logger.error, which also uploads each message,
            // and is then rethrown unchanged.
            throw e;
        }
    }

    /**
     * Searches R's inner class named styleable for a field named className_tag; for example,
     * "MyView" and "textColor" look for MyView_textColor. Returns 0 when nothing matches or any
     * error occurs. The outer break ends the scan after the styleable class, whether or not a
     * match was found.
     */
    public int getStyleableId(String className,String tag){
        int styleableId = 0;
        String resClassName = this.context.getPackageName()+".R";
        String styleableName = "styleable";
        String identifier = className+"_"+tag;
        try{
            Class clz = Class.forName(resClassName);
            Class[] clzArray = clz.getClasses();
            for(Class z : clzArray){
                String simpleName = z.getSimpleName();
                if(!simpleName.equals(styleableName))continue;
                Field fields[] = z.getFields();
                for(Field field : fields){
                    String name = field.getName();
                    if(!name.equals(identifier)) continue;
                    // The value is converted to text and parsed, so a field that is not an int
                    // (such as an int[]) throws, is caught, and leaves the result 0.
                    styleableId = Integer.parseInt(field.get(identifier)+"");
                    break;
                }
                break;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return styleableId;
    }

    /**
     * Returns the field with exactly this name from R$styleable as an int[]. Returns null when the
     * class or field is missing, or when the cast fails, since the ClassCastException is caught as
     * a Throwable.
     */
    public int[] getStyleableArray(String name){
        try {
            Class clz = Class.forName(this.context.getPackageName()+".R$styleable");
            Field[] fields = clz.getFields();
            for(Field field : fields){
                String fieldName = field.getName();
                if(!fieldName.equals(name))
                    continue;
                return (int[])field.get(null);

            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }
}
