package com.brivezo.marketplace;

import java.util.List;

/** One page of marketplace listings. */
public final class ListingPage {
	/**
	 * Empty when the response has no items. total, offset and limit are kept exactly as served.
	 */
	public List<Listing> items = List.of();
	public int total;
	public int offset;
	public int limit;
}
