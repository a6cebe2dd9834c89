/*
 * Robolectric test of the minimum spanning tree on a seven-vertex graph, given as weighted edges
 * and turned into a symmetric distance matrix.
 */
package com.valvovio.droidguide.world.citywalks;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinumumSpanningTreeTest {

  @Test
  public void spansTheEnabledVerticesWithTheCheapestEdgesOnce() {
    int[][] edges = {{0, 1, 7}, {0, 3, 5}, {1, 2, 8}, {1, 3, 9}, {1, 4, 7}, {2, 4, 5},
        {3, 4, 15}, {3, 5, 6}, {4, 5, 8}, {4, 6, 9}, {5, 6, 11}};
    float[][] d = new float[7][7];
    for (int i = 0; i < 7; ++i) {
      // Pairs without an edge cost 1024, above every real weight, so no tree picks them while
      // cheaper edges connect the graph. Each vertex is 0 from itself.
      Arrays.fill(d[i], 1024);
      d[i][i] = 0;
    }
    for (int[] e : edges) {
      d[e[0]][e[1]] = e[2];
      d[e[1]][e[0]] = e[2];
    }
    Set<Integer> all = new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6));
    // The cheapest tree takes 0–3 (5), 2–4 (5), 3–5 (6), 0–1 (7), 1–4 (7) and 4–6 (9). That is six
    // edges for seven vertices, and 5 + 5 + 6 + 7 + 7 + 9 = 39.
    assertEquals(39, MinumumSpanningTree.mst(d, all));
  }
}
