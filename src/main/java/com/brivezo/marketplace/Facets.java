package com.brivezo.marketplace;

import java.util.List;

/** Category and format facets for marketplace listings. */
public final class Facets {
	/**
	 * Empty lists stay when the response omits the key.
	 */
	public List<Facet> categories = List.of();
	public List<Facet> formats = List.of();

	/** A facet value and how many listings carry it. */
	public static final class Facet {
		public String value;
		public int count;
	}
}
