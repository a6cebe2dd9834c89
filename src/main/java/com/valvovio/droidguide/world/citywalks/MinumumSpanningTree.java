package com.valvovio.droidguide.world.citywalks;

import java.util.HashSet;
import java.util.Set;

/**
 * Worst running time is
 * O(|V|^2 * log(|V|) * log(|E|)).
 */
public class MinumumSpanningTree {

  /**
   * Tests.
   */
  public static void main(String[] args) {
    // test 1
    {
      float[][] distances = new float[7][7];
      // Note, first dimension is the source index, the second
      // dimension
      // is target index.
      for (int i = 0; i < distances.length; ++i) {
        for (int j = 0; j < distances.length; ++j) {
          if (i == j) {
            distances[i][j] = 0;
          } else {
            distances[i][j] = 1024;
          }
        }
      }
      // Seven-vertex graph whose expected tree weight is 39; 1024 stands for "no edge" and is
      // never picked because every vertex has a cheaper connection.
      distances[0][1] = 7;
      distances[0][3] = 5;
      distances[1][0] = 7;
      distances[1][2] = 8;
      distances[1][3] = 9;
      distances[1][4] = 7;
      distances[2][1] = 8;
      distances[2][4] = 5;
      distances[3][0] = 5;
      distances[3][1] = 9;
      distances[3][5] = 6;
      distances[4][1] = 7;
      distances[4][2] = 5;
      distances[4][3] = 15;
      distances[4][5] = 8;
      distances[4][6] = 9;
      distances[5][3] = 6;
      distances[5][4] = 8;
      distances[5][6] = 11;
      distances[6][4] = 9;
      distances[6][5] = 11;
      // The pool of vertices currently enabled. Note, that an
      // Integer object will be implicitly created in add.
      Set<Integer> enabledVertices = new HashSet<Integer>();
      enabledVertices.add(0);
      enabledVertices.add(1);
      enabledVertices.add(2);
      enabledVertices.add(3);
      enabledVertices.add(4);
      enabledVertices.add(5);
      enabledVertices.add(6);
      int mstWeight = mst(distances, enabledVertices);
      System.out.println("distance = " + mstWeight);
      assert mstWeight == 39;
    }

    // Star shaped test.
    {
      float[][] distances = new float[5][5];
      for (int i = 0; i < distances.length; ++i) {
        for (int j = 0; j < distances.length; ++j) {
          if (i == j) {
            distances[i][j] = 0;
          } else {
            distances[i][j] = 37;
          }
        }
      }
      // Vertex 4 is the hub; the tree is the four spokes, 2 + 3 + 5 + 7 = 17, since every other
      // edge costs 37.
      distances[0][4] = 2;
      distances[4][0] = 2;
      distances[1][4] = 3;
      distances[4][1] = 3;
      distances[3][4] = 5;
      distances[4][3] = 5;
      distances[2][4] = 7;
      distances[4][2] = 7;
      Set<Integer> enabledVertices = new HashSet<Integer>();
      enabledVertices.add(0);
      enabledVertices.add(1);
      enabledVertices.add(2);
      enabledVertices.add(3);
      enabledVertices.add(4);
      int mstWeight = mst(distances, enabledVertices);
      System.out.println("distance = " + mstWeight);
      assert mstWeight == 17;
    }

    // Test on triangle.
    {
      float[][] distances = new float[3][3];
      for (int i = 0; i < distances.length; ++i) {
        for (int j = 0; j < distances.length; ++j) {
          if (i == j) {
            distances[i][j] = 0;
          } else {
            distances[i][j] = 39;
          }
        }
      }
      // The cheapest two edges, 1 and 2, span the triangle, so the expected weight is 3.
      distances[0][1] = 1;
      distances[1][0] = 1;
      distances[1][2] = 2;
      distances[2][1] = 2;
      distances[2][0] = 3;
      distances[0][2] = 3;
      Set<Integer> enabledVertices = new HashSet<Integer>();
      enabledVertices.add(0);
      enabledVertices.add(1);
      enabledVertices.add(2);
      int mstWeight = mst(distances, enabledVertices);
      System.out.println("distance = " + mstWeight);
      assert mstWeight == 3;
    }
  }

  /**
   * Edge(to, weight) leaves second at 0; mst only reads first and weight.
   */
  public static class Edge {
    public int first;
    public int second;
    public int weight;

    public Edge(int first, int second, int weight) {
      this.first = first;
      this.second = second;
      this.weight = weight;
    }

    public Edge(int to, int weight) {
      this.first = to;
      this.weight = weight;
    }
  }

  /**
   * Determines the total weight of the minimum spanning tree over a set of
   * vertices. The implementation uses Prim's algorithm. Optimized for dense
   * graphs. (Actually ignores the edge information and assumes one big
   * connected component.)
   *
   * @param distances a |V|x|V| matrix, where |V| is the total number of
   *                  vertices [0, .. max(<vertex>)]. Note, that
   *                  the distances are assumed to be symmetric
   *                  and positive (not checked). If there is no
   *                  edge between two vertices, then use a
   *                  sufficiently large value, but make sure
   *                  that these cannot simply accumulate to
   *                  overflow. Also, symmetry is crucial.
   * @param enabledVertices the subset of all vertices, for that the
   *                        minimum spanning tree is computed.
   */
  public static int mst(float[][] distances, Set<Integer> enabledVertices) {
    int totalWeight = 0;
    Set<Integer> visitedNodes = new HashSet<Integer>();
    // The edge candidates, represented through MinHeap.
    MinHeap<Edge> heap = new MinHeap<Edge>();

    // start by selecting any element
    int firstId = enabledVertices.iterator().next();
    heap.push(new Edge(firstId, 0), 0);

    // Stopping once every enabled vertex is visited skips the stale entries still in the heap.
    while ((!heap.isEmpty()) && (visitedNodes.size() < enabledVertices.size())) {
      // navigate to (new) node with lowest cost
      // mark that node as visited
      // add its edge weight into the mst
      Edge edge = heap.popMin();
      int newNode = edge.first;
      // Stale entry for a vertex already reached by a cheaper edge; taking it would count that
      // vertex twice.
      if (visitedNodes.contains(newNode)) {
        continue;
      }

      visitedNodes.add(newNode);
      totalWeight += edge.weight;

      // insert all non-visted neighbors of the newly visited node into the heap
      for (int candidateNode : enabledVertices) {
        if (candidateNode == newNode || visitedNodes.contains(candidateNode)) {
          continue;
        }
        // The cast truncates toward zero, so fractional distances lose their fraction, e.g. 2.9
        // becomes 2. Only the newNode row is read, which is why the matrix must be symmetric.
        int weight = (int) distances[newNode][candidateNode];
        heap.push(new Edge(candidateNode, weight), weight);
      }
    }

    return totalWeight;
  }
}
