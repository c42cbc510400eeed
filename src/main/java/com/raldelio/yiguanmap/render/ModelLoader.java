package com.raldelio.yiguanmap.render;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a model from &lt;path&gt;.dat, a plain text list (the vertex and face lines of the OBJ format):
 * "v x y z" adds a vertex, "f a b c ..." a polygon of 1-based vertex indices ("a/t/n" is read as a),
 * fanned into triangles. Other lines are skipped.
 */
public class ModelLoader {
    private float[] vertices = new float[0];
    private int[] triangles = new int[0];
    private float scale = 1f;

    public void load(Context context, String path) throws IOException {
        List<Float> v = new ArrayList<>();
        List<Integer> t = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(path + ".dat"), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines split to [""] and match nothing. A "v" line with fewer than three
                // numbers throws; extra numbers are ignored.
                String[] p = line.trim().split("\\s+");
                if (p[0].equals("v")) {
                    for (int i = 1; i <= 3; i++) {
                        v.add(Float.parseFloat(p[i]));
                    }
                } else if (p[0].equals("f")) {
                    // Fan from the first index: face 1 2 3 4 gives (1,2,3) and (1,3,4). A face
                    // with fewer than three indices adds nothing.
                    for (int i = 3; i < p.length; i++) {
                        t.add(index(p[1]));
                        t.add(index(p[i - 1]));
                        t.add(index(p[i]));
                    }
                }
            }
        } finally {
            reader.close();
        }
        vertices = new float[v.size()];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = v.get(i);
        }
        triangles = new int[t.size()];
        for (int i = 0; i < triangles.length; i++) {
            triangles[i] = t.get(i);
            // Indices are checked only after the whole file is read, so faces may name vertices
            // listed later. Negative (relative) indices are rejected.
            if (triangles[i] < 0 || triangles[i] * 3 >= vertices.length) {
                throw new IOException("bad vertex index in " + path + ".dat");
            }
        }
    }

    private static int index(String s) {
        int slash = s.indexOf('/');
        // Converts to 0-based: "3/1/2" gives 2.
        return Integer.parseInt(slash < 0 ? s : s.substring(0, slash)) - 1;
    }

    /** Size of one model unit on screen, in dp. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /** x, y, z of each vertex. */
    public float[] getVertices() {
        return vertices;
    }

    /** Three vertex indices per triangle. */
    public int[] getTriangles() {
        return triangles;
    }
}
