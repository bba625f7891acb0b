package com.brivezo.config;

/** How correct/wrong blocks are indicated. */
public enum StatusDisplay {
	/** No status marking. */
	OFF,
	/** Status shown as outlines. */
	OUTLINE,
	/** Status shown as tints. */
	TINT
}
