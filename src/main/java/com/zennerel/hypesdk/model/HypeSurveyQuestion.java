package com.zennerel.hypesdk.model;

import java.util.ArrayList;

/**
 * Survey question with its answer choices; answers are sent as choice indexes.
 */
public class HypeSurveyQuestion {

	private String id;
	private String question;
	/**
	 * A sent answer index refers to this list's order, so reordering or inserting options changes
	 * what an index means.
	 */
	private ArrayList<String> options;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public ArrayList<String> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<String> options) {
		this.options = options;
	}
}
