package com.DorvaNia.rShopping;

/**
 * Holds the two progress-bar controllers as one value. Both references are final.
 */
class PairHolder {
	final ProgressBarController first;
	final ProgressBarController2 second;
	
	PairHolder(ProgressBarController pb, ProgressBarController2 pb2) {
		this.first = pb;
		this.second = pb2;
	}
}
