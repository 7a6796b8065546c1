/*
 * Holds one survey's data: identity, a start and end Date, gender and an age range, a promo id,
 * two lists of strings and its questions. It has no logic. Each setter stores the given value or
 * reference as is, and each getter returns it. A list handed in or out is therefore shared with
 * the caller, not copied.
 */
package com.zennerel.hypesdk.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Survey data holder; promoId is "None" for a survey that needs no joined promo.
 */
public class HypeSurvey {

	private String id;
	private String name;
	private Date startDuration;
	private Date endDuration;
	private String gender;
	/**
	 * An age that was never set stays at the int default of 0, and nothing here relates minAge to
	 * maxAge.
	 */
	private int minAge;
	private int maxAge;
	private String promoId;
	private ArrayList<String> indoors;
	private ArrayList<String> outdoors;
	private ArrayList<HypeSurveyQuestion> questions;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartDuration() {
		return startDuration;
	}

	public void setStartDuration(Date startDuration) {
		this.startDuration = startDuration;
	}

	public Date getEndDuration() {
		return endDuration;
	}

	public void setEndDuration(Date endDuration) {
		this.endDuration = endDuration;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getMinAge() {
		return minAge;
	}

	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public String getPromoId() {
		return promoId;
	}

	public void setPromoId(String promoId) {
		this.promoId = promoId;
	}

	public ArrayList<String> getIndoors() {
		return indoors;
	}

	public void setIndoors(ArrayList<String> indoors) {
		this.indoors = indoors;
	}

	public ArrayList<String> getOutdoors() {
		return outdoors;
	}

	public void setOutdoors(ArrayList<String> outdoors) {
		this.outdoors = outdoors;
	}

	public ArrayList<HypeSurveyQuestion> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<HypeSurveyQuestion> questions) {
		this.questions = questions;
	}
}
