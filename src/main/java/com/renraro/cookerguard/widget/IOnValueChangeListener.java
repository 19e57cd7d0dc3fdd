/*
 * Callback given the changed view and its new value.
 */
package com.renraro.cookerguard.widget;

import android.view.View;

public interface IOnValueChangeListener <T> {
	public void onValueChange (View v, T value);
}
