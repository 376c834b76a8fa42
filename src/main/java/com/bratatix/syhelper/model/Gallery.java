/*
 * Picture entry with path and thumbnail path; unlike the other models it is not Serializable.
 */
package com.bratatix.syhelper.model;

import java.util.ArrayList;

public class Gallery {
	public int idPicture;
	public boolean isAddAction = false;
	public String path;
	public String thumbnailPath;
	public ArrayList<Gallery> result;
}
