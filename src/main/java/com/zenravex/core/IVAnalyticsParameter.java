/*
 * One analytics event parameter: a name and a value that keeps its type (String, Integer, Float or
 * Boolean).
 */
package com.zenravex.core;

public class IVAnalyticsParameter {
	final IVParameterName key;
	final Object value;

	private IVAnalyticsParameter(IVParameterName key, Object value) {
		this.key = key;
		this.value = value;
	}

	public IVAnalyticsParameter(IVParameterName key, String value) {
		this(key, (Object)value);
	}

	public IVAnalyticsParameter(IVParameterName key, int value) {
		this(key, (Object)value);
	}

	public IVAnalyticsParameter(IVParameterName key, float value) {
		this(key, (Object)value);
	}

	public IVAnalyticsParameter(IVParameterName key, boolean value) {
		this(key, (Object)value);
	}
}
