package com.ibm.watson.dsm.platform.jexl;

import java.io.Serializable;

/**
 * A bean holding one int, read by the JEXL conditions of {@link JEXLConditionTest}.
 */
public class TestBeanData implements Serializable {

	private static final long serialVersionUID = 1195474213264478212L;

	private final int a;

	public TestBeanData(int a) {
		this.a = a;
	}

	public int getA() {
		return a;
	}
}
