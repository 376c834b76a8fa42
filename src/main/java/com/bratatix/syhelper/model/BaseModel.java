/*
 * Empty Serializable base, so every model extending it is serializable.
 */
package com.bratatix.syhelper.model;

import java.io.Serializable;

public class BaseModel implements Serializable {

}
