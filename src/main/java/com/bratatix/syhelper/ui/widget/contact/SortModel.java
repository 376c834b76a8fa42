/*
 * Plain holder pairing a name with its sortLetters string, both public and mutable.
 */
package com.bratatix.syhelper.ui.widget.contact;

public class SortModel {
	public String name;
	public String sortLetters;

}
