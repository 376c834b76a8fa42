/*
 * Place record with name and parent; both ids are -1 until set.
 */
package com.bratatix.syhelper.model;

import java.util.List;

public class Area extends BaseModel {

    public int idArea = -1;
    public String name;
    public int areaIdParent = -1;
    public List<Area> result;
}
