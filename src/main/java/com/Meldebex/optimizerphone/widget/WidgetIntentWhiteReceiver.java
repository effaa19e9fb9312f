/*
 * Sets the inherited theme field to 2 at construction; all handling comes from
 * WidgetIntentDarkReceiver.
 */
package com.Meldebex.optimizerphone.widget;

/**
 * Routes light-theme widget actions as the dark receiver does, with theme 2.
 */
public class WidgetIntentWhiteReceiver extends WidgetIntentDarkReceiver{

	public WidgetIntentWhiteReceiver() {
		theme = 2;
	}
}
