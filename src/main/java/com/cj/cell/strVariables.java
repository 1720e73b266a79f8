/*
 * Tells the JSP container to expose three String scripting variables after the tag ends, named as
 * the page-scope attributes CellIDStatus, CellIDLat and CellIDLng that GetCellIDTag sets.
 */
package com.cj.cell;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariables
  extends    TagExtraInfo {

  @Override
  public VariableInfo[] getVariableInfo(TagData tagData) {
    VariableInfo aVariable[] = new VariableInfo[3];

    aVariable[0] = new VariableInfo("CellIDStatus", "java.lang.String", true, VariableInfo.AT_END);
    aVariable[1] = new VariableInfo("CellIDLat", "java.lang.String", true, VariableInfo.AT_END);
    aVariable[2] = new VariableInfo("CellIDLng", "java.lang.String", true, VariableInfo.AT_END);

    return aVariable;
  }

}
