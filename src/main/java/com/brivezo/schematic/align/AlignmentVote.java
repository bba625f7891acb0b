package com.brivezo.schematic.align;

import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.FootprintTransform;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Sparse Hough voting that recovers a schematic's world origin from per-id hits. */
public final class AlignmentVote {
  private AlignmentVote() {}

  public record Candidate(int originX, int originY, int originZ,
                          Placement.Rotation rotation, boolean flipped, int votes) {}

  /** A rotation together with an optional mirror. */
  public record Orientation(Placement.Rotation rotation, boolean flipped) {}

  public static final List<Orientation> ALL_ORIENTATIONS = allOrientations();

  private static List<Orientation> allOrientations() {
    List<Orientation> out = new ArrayList<>(8);
    for (Placement.Rotation r : Placement.Rotation.values()) {
      out.add(new Orientation(r, false));
      out.add(new Orientation(r, true));
    }
    return List.copyOf(out);
  }

  /** Votes over every orientation. */
  public static List<Candidate> run(int width, int length,
                                    List<long[]> anchors, List<long[]> worldHits,
                                    int maxPairsPerId, int maxCandidates) {
    return run(width, length, ALL_ORIENTATIONS, anchors, worldHits, maxPairsPerId, maxCandidates);
  }

  /** Votes only over the given orientations. Candidates are returned rank by rank across
   *  orientations so each keeps representation, capped at {@code maxCandidates}. */
  public static List<Candidate> run(int width, int length, List<Orientation> orientations,
                                    List<long[]> anchors, List<long[]> worldHits,
                                    int maxPairsPerId, int maxCandidates) {
    if (anchors.size() != worldHits.size()) {
      throw new IllegalArgumentException("anchors and worldHits must line up by id");
    }
    // Each orientation nominates an equal share of maxCandidates, but at least two.
    int perTile = Math.max(2, Math.ceilDiv(maxCandidates, Math.max(1, orientations.size())));
    List<List<Candidate>> byOrientation = new ArrayList<>(orientations.size());
    for (Orientation o : orientations) {
      Long2IntOpenHashMap tally = new Long2IntOpenHashMap();
      for (int i = 0; i < anchors.size(); i++) {
        tally(tally, width, length, o.rotation(), o.flipped(),
            anchors.get(i), worldHits.get(i), maxPairsPerId);
      }
      byOrientation.add(takeTop(tally, o, perTile));
    }
    return merge(byOrientation, maxCandidates);
  }

  private static List<Candidate> merge(List<List<Candidate>> byRank, int maxCandidates) {
    int depth = byRank.stream().mapToInt(List::size).max().orElse(0);
    List<Candidate> merged = new ArrayList<>(Math.min(maxCandidates, depth * byRank.size()));
    // Working rank by rank means a weak orientation's best candidate lands before a strong one's
    // second best, so the result is not globally sorted by votes.
    for (int rank = 0; rank < depth && merged.size() < maxCandidates; rank++) {
      // Candidates of the same rank are ordered by votes before being appended.
      List<Candidate> layer = new ArrayList<>(byRank.size());
      for (List<Candidate> tile : byRank) {
        if (rank < tile.size()) layer.add(tile.get(rank));
      }
      layer.sort(Comparator.comparingInt(Candidate::votes).reversed());
      for (Candidate c : layer) {
        if (merged.size() >= maxCandidates) break;
        merged.add(c);
      }
    }
    return merged;
  }

  /** Tally one orientation's origin votes from the sampled anchor/hit pairs of one id. */
  private static void tally(Long2IntOpenHashMap grid, int sizeX, int sizeZ,
                            Placement.Rotation rot, boolean flipped,
                            long[] schem, long[] world, int pairBudget) {
    if (schem.length == 0 || world.length == 0) return;
    // The +1 keeps the sampled pairs within the budget. For example, 100 anchors, 50 hits and a
    // budget of 1000 give step 6, so 17 anchors × 50 = 850 pairs.
    int step = Math.max(1, schem.length * world.length / Math.max(1, pairBudget) + 1);
    for (int a = 0; a < schem.length; a += step) {
      long s = schem[a];
      int sy = y(s);
      FootprintTransform.XZ rxz = FootprintTransform.apply(rot, flipped, sizeX, sizeZ, x(s), z(s));
      for (long w : world) {
        // Each pair votes for the origin that would map the anchor onto the hit, so the pairs of a
        // true placement agree on one key. Only x and z pass through the footprint transform,
        // while y is compared directly.
        grid.addTo(pack(x(w) - rxz.x(), y(w) - sy, z(w) - rxz.z()), 1);
      }
    }
  }

  /** Keeps the {@code keep} candidates with the most votes, in descending order. */
  private static List<Candidate> takeTop(Long2IntOpenHashMap grid, Orientation o, int keep) {
    List<Candidate> candidates = new ArrayList<>(grid.size());
    grid.long2IntEntrySet().forEach(e -> {
      long k = e.getLongKey();
      candidates.add(new Candidate(x(k), y(k), z(k), o.rotation(), o.flipped(), e.getIntValue()));
    });
    // Ties keep hash iteration order, which is unspecified.
    candidates.sort(java.util.Comparator.comparingInt(Candidate::votes).reversed());
    return new ArrayList<>(candidates.subList(0, Math.min(keep, candidates.size())));
  }

  // ---- packing: x,z span ±2^25 (±33.5M), y spans ±2^11 (±2048) ----

  public static long pack(int x, int y, int z) {
    // Fields are x in bits 38-63, y in bits 26-37 and z in bits 0-25, 64 bits in all. Out-of-range
    // values wrap silently. For example, pack(-1, 0, 5) stores x as 0x3FFFFFF and z as 5.
    return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
  }

  public static int x(long p) {
    return (int) (p >> 38);
  }

  public static int y(long p) {
    // Shifting left 26 puts y's top bit at bit 63, so the arithmetic right shift sign-extends the
    // 12-bit field.
    return (int) ((p << 26) >> 52);
  }

  public static int z(long p) {
    // Sign-extends the low 26 bits the same way.
    return (int) ((p << 38) >> 38);
  }
}
