/*
 * Opens the private "DSLR Photo" preferences when the app starts and offers static save and read
 * of one "lock1" string. Both helpers rely on onCreate having run first.
 */
package com.Dalsanor.PhotoLabEffectPro;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
    
    static SharedPreferences.Editor prefsEditor;
    static SharedPreferences prefs;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        prefs = getSharedPreferences("DSLR Photo",Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }
    
    public static void saveLock(String lock){
        prefsEditor.putString("lock1", lock).commit();
    }
    
    public static String readLock(){
        // Returns an empty string if nothing has been saved yet.
        return prefs.getString("lock1","");
    }
}
