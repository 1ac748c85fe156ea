/*
 * Base for the app's activities: wraps the incoming context with LanguageUtil.attachSavedLanguage
 * before AppCompatActivity receives it, so every subclass starts from that context.
 */
package com.garvevel.dvr;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppLog;
import app.util.LanguageUtil;

public abstract class BaseActivity extends AppCompatActivity{

    @Override
    public void attachBaseContext(Context newBase) {
        AppLog.debug("Language -----", "BaseActivity");
        super.attachBaseContext(LanguageUtil.attachSavedLanguage(newBase));
    }
}
