/*
 * Enumerates three secure-element reader kinds, each carrying a fixed label string that getValue
 * returns.
 */
package com.jalmetro.utils.oma;

/**
 * 
 * <pre>类描述</pre>阅读的类型
 */
public enum EnumReaderType {
	/** sim **/
	READER_TYPE_SIM("SIM"),

	/** ese **/
	READER_TYPE_ESE("eSE"),

	/** sd **/
	READER_TYPE_SD("SD");

	private String value;

	private EnumReaderType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
