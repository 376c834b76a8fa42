/*
 * Type and value pair for one setting; result carries a list.
 */
package com.bratatix.syhelper.model;

import java.util.List;

public class Setting extends BaseModel {
    public String settingType;
    public String value;
    public List<Setting> result;
}
