/*
 * Gives a ContentHelper the promotion ConfigDataManager by casting the given Application to
 * AppLibraryApp and asking it for its promotion manager, so any other Application type throws
 * ClassCastException.
 */
package com.mobile.bizo.promotion;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

/**
 * The promotion manager of the application, an AppLibraryApp.
 */
public class PromotionManagerFactory implements IContentDataManagerFactory {
    private static final long serialVersionUID = 1L;

    @Override
    public ConfigDataManager getConfigDataManager(Application application) {
        return ((AppLibraryApp) application).getPromotionManager();
    }
}
