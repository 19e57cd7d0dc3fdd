/*
 * Adds change notification to the typed preference view contract.
 */
package com.renraro.cookerguard.widget;

public interface IEditablePreferenceView <T> extends IPreferenceView<T> {
	public void setOnValueChangeListener (IOnValueChangeListener<T> onValueChangeListener);
}
