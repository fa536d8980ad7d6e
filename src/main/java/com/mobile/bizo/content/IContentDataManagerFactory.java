package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

/**
 * Gives a ContentHelper its ConfigDataManager. Serializable, because it travels inside the helper's
 * parcel.
 */
public interface IContentDataManagerFactory extends Serializable {

    ConfigDataManager getConfigDataManager(Application application);
}
