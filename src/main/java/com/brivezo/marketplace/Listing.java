/*
 * Gson data holder for one marketplace entry, with snake_case JSON keys mapped onto fields by
 * @SerializedName. Because the class has an implicit no-arg constructor, the List.of() defaults
 * survive when a key is absent, though those defaults are immutable.
 */
package com.brivezo.marketplace;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One marketplace entry as served by the backend. */
public final class Listing {
	public String id;
	public String slug;
	public String title;
	public String description;
	public String author;
	public String category;
	public String format;
	@SerializedName("file_name") public String fileName;
	@SerializedName("file_size") public long fileSize;
	/**
	 * These are boxed so an omitted key stays null and can be told apart from a real zero or
	 * false.
	 */
	@SerializedName("block_count") public Integer blockCount;
	@SerializedName("size_x") public Integer sizeX;
	@SerializedName("size_y") public Integer sizeY;
	@SerializedName("size_z") public Integer sizeZ;
	public Boolean modded;
	public List<String> tags = List.of();
	public int downloads;
	public int likes;
	public int dislikes;
	/** The requesting client's vote. */
	@SerializedName("my_vote") public String myVote;
	@SerializedName("is_owner") public boolean isOwner;
	@SerializedName("created_at") public long createdAt;
	@SerializedName("updated_at") public long updatedAt;
	@SerializedName("preview_url") public String previewUrl;
	@SerializedName("preview_urls") public List<String> previewUrls = List.of();
	@SerializedName("preview_ids") public List<String> previewIds = List.of();
	@SerializedName("download_url") public String downloadUrl;
}
