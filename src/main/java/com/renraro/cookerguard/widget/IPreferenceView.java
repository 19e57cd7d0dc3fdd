/*
 * Typed value access plus enabled and visibility control.
 */
package com.renraro.cookerguard.widget;

public interface IPreferenceView <T> {
	public T getValue ();
	public void setValue (T value);
	
	public void setEnabled(boolean enabled);
	public void setVisibility(int visibility);
}
