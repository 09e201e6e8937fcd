// Stand-in for React Native's ViewManager: makes native views of one kind for JavaScript. None are made here.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
