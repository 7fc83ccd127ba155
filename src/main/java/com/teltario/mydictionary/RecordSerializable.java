/*
 * Holds a word and its dictionary name as a Serializable value; the no-argument constructor leaves
 * both null, and there are no setters.
 */
package com.teltario.mydictionary;

import java.io.Serializable;

public class RecordSerializable implements Serializable {
	private String word;
	private String dict;

	public RecordSerializable() {
		
	}

	public RecordSerializable(String word, String dict) {
		this.word = word;
		this.dict = dict;
	}

	public String getWord() {
		return word;
	}

	public String getDict() {
		return dict;
	}

}
