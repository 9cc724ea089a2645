// Stand-in for React Native, the host that loads this module: see README.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
