/*
 * Application class that keeps a static reference to itself, applies the saved language and starts
 * up the app's libraries. attachBaseContext wraps the base context through LanguageUtil and
 * registers the application with ContextHelper. onCreate and onConfigurationChanged apply the
 * saved language again. initApp chooses one of two startup paths from the "isAgreement" flag in
 * "myPref".
 */
package com.garvevel.dvr;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import startup.AppInitializer;

import com.garvevel.cckit.CCKit;
import com.inseal.CarDVR.R;

import app.download.ServiceManager;
import app.download.StorageInitializer;
import support.ContextHelper;
import app.util.LanguageUtil;

public class MyApplication extends Application {

    public static Application instance;

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static Application getInstance(){

        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        // The wrapped context is what super receives, so resources read through it use the saved
        // language from the start.
        super.attachBaseContext(LanguageUtil.attachSavedLanguage(base));
        ContextHelper.attach(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LanguageUtil.init(this, 0);
        LanguageUtil.attachSavedLanguage(this);

        initApp(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {//系统配置（如语言）变化时回调
        super.onConfigurationChanged(newConfig);
        // Applied again here so the saved language is kept after the system changes its
        // configuration.
        LanguageUtil.attachSavedLanguage(this);
    }

    /**
     * 依隱私權聲明的同意狀態初始化
     */
    public static void initApp(Application application) {
        // An absent "isAgreement" key reads as true, so a fresh install takes the AppInitializer
        // branch.
        boolean isAgree = application.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("isAgreement",true);
        if (!isAgree) {
            // With the flag false, CCKit is set up with folder names built from app_local_dir plus
            // the " PHOTO", " PARKING PHOTO" and " MOVIE" suffixes, and is then enabled once
            // storage and ServiceManager are ready.
            CCKit.init(application, application.getString(R.string.app_local_dir),
                    application.getString(R.string.app_local_dir)+" PHOTO",
                    application.getString(R.string.app_local_dir)+" PARKING PHOTO",
                    application.getString(R.string.app_local_dir)+" MOVIE", null , "bin");
            StorageInitializer.init(application);
            ServiceManager.getInstance().init(application);
            CCKit.getInstance().setEnabled(true);
        } else {
            AppInitializer.init(application);
        }
    }
}
