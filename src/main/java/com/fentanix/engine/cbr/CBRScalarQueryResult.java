package com.fentanix.engine.cbr;

import com.fentanix.api.util.Id;

import java.util.ArrayList;

/**
 * One hit of a scalar content-based query: the object found and, when asked
 * for, its score, summary and highlight offsets.
 */
public class CBRScalarQueryResult {

	private Id objectId;
	private Double score;
	private String summary;
	private ArrayList<Integer> highlightOffsets;

	public Id getObjectId() {
		return objectId;
	}

	public void setObjectId(Id objectId) {
		this.objectId = objectId;
	}

	/**
	 * @return the score, or null if no score was requested
	 */
	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	/**
	 * @return the summary, or null if no summary was requested
	 */
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @return the highlight offsets, or null if none were requested
	 */
	public ArrayList<Integer> getHighlightOffsets() {
		return highlightOffsets;
	}

	public void setHighlightOffsets(ArrayList<Integer> highlightOffsets) {
		this.highlightOffsets = highlightOffsets;
	}
}
