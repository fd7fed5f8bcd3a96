package com.ixrara.ixnovia.model;

import java.util.List;

/**
 * Data-flow alert settings of a province: when the remaining data (MB) is at or below the
 * threshold, the packages in recommendations (ContactInfo) are suggested.
 */
public class ScheduleItem {
	private int threshold;
	private List recommendations;

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public List getRecommendations() {
		return recommendations;
	}

	public void setRecommendations(List recommendations) {
		this.recommendations = recommendations;
	}
}
