/*
 * Holds a ProgressBarController and a TrackingProgressBarController together as one pair whose
 * fields cannot be reassigned.
 */
package com.DorvaNia.rShopping;

class PairHolder {
	final ProgressBarController first;
	final TrackingProgressBarController second;
	
	PairHolder(ProgressBarController pb, TrackingProgressBarController pb2) {
		this.first = pb;
		this.second = pb2;
	}
}
