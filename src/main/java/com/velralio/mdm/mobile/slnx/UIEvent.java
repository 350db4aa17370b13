/*
 * Holds one UI action as six strings with plain getters and setters. Being Serializable lets it
 * travel in a Bundle or other serialized form.
 */
package com.velralio.mdm.mobile.slnx;

import java.io.Serializable;

/**
 * One action of a control: invokeMethod, sendEvent or changeAttribute, run on the event actionID.
 */
public class UIEvent implements Serializable {
	/**
	 * Fields are package-private, so code in this package can read or set them directly without
	 * the setters.
	 */
	String actionID;
	String methodName;
	String target;
	String parameters;
	String condition;
	String conditionValue;

	public String getActionID() {
		return actionID;
	}
	public void setActionID(String actionID) {
		this.actionID = actionID;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getParameters() {
		return parameters;
	}
	public void setParameters(String parameters) {
		this.parameters = parameters;
	}
	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public String getConditionValue() {
		return conditionValue;
	}
	public void setConditionValue(String conditionValue) {
		this.conditionValue = conditionValue;
	}
}
