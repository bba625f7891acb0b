// Local replacement for the marketplace backend: listings, search, votes, downloads and publishing.
package com.brivezo.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.io.Content;

/**
 * The listings, one folder each under the data folder: {@code listing.json}, the schematic
 * {@code file} and {@code preview_N.png}.
 */
final class Marketplace {
    /** A listing as stored: the API's fields plus its owner, the votes by account id and the preview count. */
    static final class Item {
        String id, slug, title, description, author, owner, category, format, fileName;
        long fileSize;
        Integer blockCount, sizeX, sizeY, sizeZ;
        List<String> tags = new ArrayList<>();
        int downloads, likes, dislikes, previews;
        long createdAt, updatedAt;
        Map<String, String> votes = new HashMap<>();
    }

    private record Vote(String value) {}

    private final Path dir;
    private final Accounts accounts;
    private final LinkedHashMap<String, Item> items = new LinkedHashMap<>();

    Marketplace(Path dir, Accounts accounts) throws IOException {
        this.dir = dir;
        this.accounts = accounts;
        Files.createDirectories(dir);
        try (Stream<Path> folders = Files.list(dir)) {
            List<Item> stored = new ArrayList<>();
            for (Path f : folders.map(p -> p.resolve("listing.json")).filter(Files::exists).toList()) {
                stored.add(Exchange.GSON.fromJson(Files.readString(f), Item.class));
            }
            stored.sort(Comparator.comparingLong(i -> i.createdAt));
            for (Item i : stored) items.put(i.slug, i);
        }
    }

    void handle(Exchange x) throws Exception {
        // The route with the slug and the preview's file name as "*", e.g. "GET schematics/*/download".
        StringBuilder route = new StringBuilder(x.method()).append(' ').append(x.segment(1));
        for (int i = 2; i < x.segments(); i++) route.append('/').append(i == 3 ? x.segment(3) : "*");
        Item item;
        synchronized (this) {
            item = items.get(x.segment(2));
        }
        switch (route.toString()) {
            case "GET facets" -> facets(x);
            case "GET schematics" -> browse(x);
            case "POST schematics" -> publish(x);
            case "GET schematics/*", "POST schematics/*/vote", "GET schematics/*/download",
                 "GET schematics/*/previews/*" -> {
                if (item == null) x.error(404, "no such listing");
                else if (x.segment(3).equals("vote")) vote(x, item);
                else if (x.segment(3).equals("download")) download(x, item);
                else if (x.segment(3).equals("previews")) preview(x, item);
                else x.json(200, view(item, accounts.user(x.bearer())));
            }
            default -> x.error(404, "not found");
        }
    }

    private synchronized void browse(Exchange x) {
        int offset = Math.max(0, x.intParam("offset", 0));
        int limit = Math.clamp(x.intParam("limit", 24), 1, 100);
        String category = x.param("category");
        String q = x.param("q");
        List<String> words = q == null ? List.of()
                : Arrays.stream(q.toLowerCase(Locale.ROOT).split("\\s+")).filter(w -> !w.isEmpty()).toList();
        String sort = x.param("sort") == null ? "new" : x.param("sort");
        Comparator<Item> order = switch (sort) {
            case "new" -> Comparator.comparingLong(i -> -i.createdAt);
            case "popular" -> Comparator.<Item>comparingInt(i -> -i.downloads).thenComparingLong(i -> -i.createdAt);
            case "liked" -> Comparator.<Item>comparingInt(i -> -i.likes).thenComparingLong(i -> -i.createdAt);
            default -> throw new IllegalArgumentException("unknown sort " + sort);
        };
        // Newest first before sorting, so the stable sort keeps that order among equals.
        List<Item> hits = items.sequencedValues().reversed().stream()
                .filter(i -> category == null || category.equalsIgnoreCase(i.category))
                .filter(i -> words.stream().allMatch(searchText(i)::contains))
                .sorted(order).toList();
        Accounts.User user = accounts.user(x.bearer());
        List<JsonObject> page = hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))
                .stream().map(i -> view(i, user)).toList();
        x.json(200, Map.of("items", page, "total", hits.size(), "offset", offset, "limit", limit));
    }

    private static String searchText(Item i) {
        return String.join(" ", i.title, String.valueOf(i.description), i.author, String.join(" ", i.tags))
                .toLowerCase(Locale.ROOT);
    }

    private synchronized void facets(Exchange x) {
        x.json(200, Map.of("categories", counts(i -> i.category), "formats", counts(i -> i.format)));
    }

    /** {value, count} for each value, most listings first. */
    private List<Map<String, Object>> counts(Function<Item, String> key) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Item i : items.values()) if (key.apply(i) != null) counts.merge(key.apply(i), 1, Integer::sum);
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(e -> Map.<String, Object>of("value", e.getKey(), "count", e.getValue())).toList();
    }

    private void vote(Exchange x, Item item) throws IOException {
        Accounts.User user = accounts.user(x.bearer());
        if (user == null) {
            x.error(401, "sign in to vote");
            return;
        }
        String value = x.body(Vote.class).value();
        synchronized (this) {
            if (value == null || value.equals("none")) item.votes.remove(user.id);
            else if (value.equals("like") || value.equals("dislike")) item.votes.put(user.id, value);
            else throw new IllegalArgumentException("vote must be like, dislike or none");
            item.likes = (int) item.votes.values().stream().filter("like"::equals).count();
            item.dislikes = (int) item.votes.values().stream().filter("dislike"::equals).count();
            save(item);
        }
        x.json(200, view(item, user));
    }

    private void download(Exchange x, Item item) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = Files.readAllBytes(dir.resolve(item.slug).resolve("file"));
            item.downloads++;
            save(item);
        }
        x.send(200, "application/octet-stream", bytes);
    }

    private void preview(Exchange x, Item item) throws IOException {
        String name = x.segment(4);
        int n = name.matches("\\d+\\.png") ? Integer.parseInt(name.substring(0, name.length() - 4)) : -1;
        if (n < 0 || n >= item.previews) x.error(404, "no such preview");
        else x.send(200, "image/png", Files.readAllBytes(dir.resolve(item.slug).resolve("preview_" + n + ".png")));
    }

    /** Multipart: {@code file}, {@code preview} parts, then text fields. The owner's same title replaces it. */
    private void publish(Exchange x) throws Exception {
        Accounts.User user = accounts.user(x.bearer());
        if (user == null) {
            x.error(401, "sign in to publish");
            return;
        }
        String boundary = x.contentType() == null ? null : MultiPart.extractBoundary(x.contentType());
        if (boundary == null) throw new IllegalArgumentException("multipart/form-data expected");
        MultiPartFormData.Parser parser = new MultiPartFormData.Parser(boundary);
        // Uploaded files wait here until stored; closing the parts deletes them.
        parser.setFilesDirectory(Files.createDirectories(dir.resolve(".uploads")));
        try (MultiPartFormData.Parts parts = parser.parse(x.request).get()) {
            MultiPart.Part file = parts.getFirst("file");
            String title = text(parts, "title");
            if (file == null || file.getFileName() == null) throw new IllegalArgumentException("file missing");
            if (title == null) throw new IllegalArgumentException("title missing");
            Item item;
            synchronized (this) {
                String base = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
                if (base.isEmpty()) base = "schematic";
                String slug = base;
                for (int n = 2; items.containsKey(slug) && !user.id.equals(items.get(slug).owner); n++) slug = base + "-" + n;
                long now = System.currentTimeMillis();
                item = items.get(slug);
                if (item == null) {
                    item = new Item();
                    item.id = UUID.randomUUID().toString();
                    item.slug = slug;
                    item.owner = user.id;
                    item.createdAt = now;
                }
                Path folder = dir.resolve(slug);
                Files.createDirectories(folder);
                byte[] bytes = bytes(file);
                Files.write(folder.resolve("file"), bytes);
                List<MultiPart.Part> previews = parts.getAll("preview");
                for (int i = 0; i < previews.size(); i++) {
                    Files.write(folder.resolve("preview_" + i + ".png"), bytes(previews.get(i)));
                }
                item.previews = previews.size();
                item.fileName = file.getFileName();
                item.fileSize = bytes.length;
                int dot = item.fileName.lastIndexOf('.');
                item.format = dot > 0 ? item.fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : null;
                item.title = title;
                item.author = user.username;
                item.description = text(parts, "description");
                item.category = text(parts, "category");
                String tags = text(parts, "tags");
                item.tags = tags == null ? List.of() : Arrays.stream(tags.split(","))
                        .map(String::trim).filter(t -> !t.isEmpty()).distinct().toList();
                item.blockCount = number(parts, "block_count");
                item.sizeX = number(parts, "size_x");
                item.sizeY = number(parts, "size_y");
                item.sizeZ = number(parts, "size_z");
                item.updatedAt = now;
                items.put(slug, item);
                save(item);
            }
            x.json(201, view(item, user));
        }
    }

    private static byte[] bytes(MultiPart.Part part) throws IOException {
        var buffer = Content.Source.asByteBuffer(part.createContentSource());
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    private static String text(MultiPartFormData.Parts parts, String name) {
        MultiPart.Part p = parts.getFirst(name);
        String v = p == null ? null : p.getContentAsString(java.nio.charset.StandardCharsets.UTF_8).trim();
        return v == null || v.isEmpty() ? null : v;
    }

    private static Integer number(MultiPartFormData.Parts parts, String name) {
        String v = text(parts, name);
        return v == null ? null : Integer.valueOf(v);
    }

    /** The listing as the API serves it to {@code user} (null when signed out). */
    private JsonObject view(Item item, Accounts.User user) {
        JsonObject o;
        synchronized (this) {
            o = Exchange.GSON.toJsonTree(item).getAsJsonObject();
        }
        o.remove("owner");
        o.remove("votes");
        o.remove("previews");
        o.addProperty("my_vote", user == null ? null : item.votes.get(user.id));
        o.addProperty("is_owner", user != null && user.id.equals(item.owner));
        String base = "/marketplace/schematics/" + item.slug;
        JsonArray urls = new JsonArray();
        JsonArray ids = new JsonArray();
        for (int i = 0; i < item.previews; i++) {
            urls.add(base + "/previews/" + i + ".png");
            ids.add(String.valueOf(i));
        }
        if (!urls.isEmpty()) o.add("preview_url", urls.get(0));
        o.add("preview_urls", urls);
        o.add("preview_ids", ids);
        o.addProperty("download_url", base + "/download");
        return o;
    }

    private void save(Item item) throws IOException {
        Files.writeString(dir.resolve(item.slug).resolve("listing.json"), Exchange.GSON.toJson(item));
    }
}
