/*
 * Robolectric tests, run with native graphics, that check what a MapView draws. Each test builds
 * big-endian vector records with W, writes them under the app's files directory, and attaches
 * layers to a view sized inside a FrameLayout. It then draws and counts pixels near the spots
 * where shapes, icons and labels should land. Styles come from JSON through Gson, with any Bitmap
 * field given as an image file path and decoded from that file. The tests cover .gis blocks,
 * broken input, level choice by scale, GIS tiles, and raster tiles from HTTP, SQLite and files.
 */
package com.raldelio.map.mobile.mapengine;

import static android.graphics.Color.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.raldelio.map.mobile.mapengine.model.Element;
import com.raldelio.map.mobile.mapengine.model.Feature;
import com.raldelio.map.mobile.mapengine.model.Group;
import com.raldelio.map.mobile.mapengine.model.Section;
import com.raldelio.map.mobile.mapengine.style.MapLayer;
import com.raldelio.map.mobile.mapengine.widget.MapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The map engine draws .gis/.index vector data and raster tiles onto a MapView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEngineTest {
    /**
     * Every file the tests write goes under this directory through path().
     */
    final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * Field initializers run in textual order, so dir is set before this line and icon is set
     * before the style fields below, which put its path into their JSON.
     */
    final String icon = path("icon.png", png(MAGENTA, 10));

    /** Writer for the big-endian records GisReader and GisTileLayer read. */
    static class W extends DataOutputStream {
        /**
         * b() casts the protected out stream back to the ByteArrayOutputStream given here, to read
         * every byte written so far.
         */
        W() { super(new ByteArrayOutputStream()); }
        byte[] b() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /**
         * Each int goes out as 4 big-endian bytes. Returning this lets records chain, as in
         * i(1).sq(...).size().
         */
        W i(int... v) throws IOException { for (int x : v) writeInt(x); return this; }
        W f(float... v) throws IOException { for (float x : v) writeFloat(x); return this; }
        /**
         * The prefix is an unsigned 2-byte count of UTF-8 bytes, not the modified UTF-8 of
         * writeUTF. A Chinese character therefore counts 3.
         */
        W s(String t) throws IOException { byte[] a = t.getBytes(StandardCharsets.UTF_8); writeShort(a.length); write(a); return this; }
        /**
         * A presence byte of 0 means no name and ends the record part here. A byte of 1 is
         * followed by the name as s() writes it.
         */
        W nm(String t) throws IOException { writeByte(t == null ? 0 : 1); return t == null ? this : s(t); }
        /** block header: name, type/children byte, item count */
        W hd(String name, int type, int n) throws IOException { s(name); writeByte(type); return i(n); }
        /**
         * Writes an int 0, the optional name, the ints 1 and the point count (xy.length / 2), and
         * then the x, y pairs.
         */
        W line(String name, float... xy) throws IOException { i(0); nm(name); i(1, xy.length / 2); return f(xy); }
        /**
         * Five points that close the square by repeating its start. For example, sq(n, 20, 20,
         * 100) gives (20,20) (120,20) (120,120) (20,120) (20,20).
         */
        W sq(String name, float x, float y, float d) throws IOException { return line(name, x, y, x + d, y, x + d, y + d, x, y + d, x, y); }
        /**
         * After the coordinates come the two bytes 6 and 1.
         */
        W pt(String name, float x, float y) throws IOException { i(0); nm(name); f(x, y); writeByte(6); writeByte(1); return this; }
        W sym(String name, float x, float y) throws IOException { i(0); nm(name); return f(x, y); }
    }

    /**
     * Creates parent folders, so nested names such as raster/0/0_0/1_0.png work. It wraps
     * IOException unchecked, so field initializers can call it. Any existing file is overwritten.
     */
    String path(String name, byte[] data) {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); } catch (IOException e) { throw new RuntimeException(e); }
        return f.getPath();
    }

    /**
     * Returns a solid square of one colour, encoded as PNG bytes.
     */
    static byte[] png(int color, int size) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    /**
     * Any Bitmap in the JSON is read as a file path string and decoded from disk. This is how the
     * icon of a style becomes an image.
     */
    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Bitmap.class, (JsonDeserializer<Bitmap>) (j, t, c) -> BitmapFactory.decodeFile(j.getAsString())).create();

    /** A layer style as a caller builds it: JSON through Gson, icon given as an image file. */
    MapLayer style(String name, int color, int fill, float width, String text) {
        // Gson's default lenient reader accepts the single quotes. text is spliced inside the
        // scaleLimit object, so it must be empty or begin with a comma, as in
        // ",'backgroundColor':" + YELLOW.
        String json = "{'name':'" + name + "','icon':'" + icon + "','rules':[{'styles':[{'color':" + color + ",'alpha':" + fill
                + ",'width':" + width + "}]}],'scaleLimit':{'enabled':true,'textSize':30,'textColor':" + BLACK + text + "}}";
        return GSON.fromJson(json, MapLayer.class);
    }

    MapLayer poly = style("polygon", BLUE, GREEN, 4, ""), line = style("line", BLUE, -1, 3, ""),
            pts = style("pt", 0, -1, 1, ""), syms = style("sym", 0, -1, 1, ",'backgroundColor':" + YELLOW);

    /** a map view without a background, in a plain layout */
    static MapView view(int w, float extent, float scale) {
        // With yInverted off, the tests expect map point (x, y) at pixel (x·scale, y·scale). For
        // example, the Lake corner (20, 20) lands at pixel (20, 20) at scale 1, and at (10, 10) at
        // scale 0.5.
        MapView v = new MapView(RuntimeEnvironment.getApplication());
        v.yInverted = false;
        v.setMapExtent(new Bounds(0, 0, extent, extent));
        v.setMapScale(scale);
        // The view needs a parent, because size() measures and lays out the parent and draw()
        // draws the parent.
        new FrameLayout(v.getContext()).addView(v);
        size(v, w);
        return v;
    }

    static void size(MapView v, int w) {
        View parent = (View) v.getParent();
        // The same EXACTLY spec is used for both width and height, so the view is always w by w.
        int spec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        parent.measure(spec, spec);
        parent.layout(0, 0, w, w);
    }

    /**
     * The canvas is thrown away. The test reads v.buffer, the bitmap the view rendered into during
     * this draw.
     */
    static Bitmap draw(MapView v) {
        ((View) v.getParent()).draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v.buffer;
    }

    /** pixels within distance d of (x, y) close to the colour c */
    static int n(Bitmap b, int c, int x, int y, int d) {
        // Counts pixels in the (2d+1) by (2d+1) box whose summed RGB distance to c is under 90,
        // ignoring alpha. d = 2 allows up to 25, and d = 0 tests a single pixel. The box is not
        // clipped, so it must lie inside the bitmap.
        int n = 0;
        for (int i = x - d; i <= x + d; i++)
            for (int j = y - d; j <= y + d; j++) {
                int p = b.getPixel(i, j);
                if (Math.abs(red(p) - red(c)) + Math.abs(green(p) - green(c)) + Math.abs(blue(p) - blue(c)) < 90) n++;
            }
        return n;
    }

    /** polygon (fill, outline, label), line and label, point icon and label, polygon label in a view 1:1 with the map */
    void checkVectors(Bitmap b, int outline) {
        // The whole 5x5 box around (30, 30) lies inside the Lake square (20..120), so all 25
        // pixels are fill.
        assertEquals(25, n(b, GREEN, 30, 30, 2));
        // x = 10 is left of the square's edge at 20, so it has no fill.
        assertEquals(0, n(b, GREEN, 10, 30, 2));
        // One pixel on each edge: left (20, 60), right (120, 60), top (70, 20), bottom (70, 120),
        // plus a second left-edge pixel (20, 100). All five must match, so the sum is 5.
        assertEquals(5, n(b, outline, 20, 60, 0) + n(b, outline, 120, 60, 0) + n(b, outline, 70, 20, 0) + n(b, outline, 70, 120, 0) + n(b, outline, 20, 100, 0));
        // The label is expected in black near the square's centre (70, 70).
        assertTrue(n(b, BLACK, 70, 62, 12) > 10);
    }

    @Test
    public void featureModeLoadsBlocksFromGisFile() throws Exception {
        W g = new W();
        // at[k] is the end offset of block k and the start of block k + 1. at[0] stays 0, so each
        // layer gets its own offset and length in the one file.
        int[] at = new int[5];
        g.hd("P", 1, 1).sq("Lake", 20, 20, 100);
        at[1] = g.size();
        g.hd("L", 1, 1).line("Road", 150, 50, 290, 50);
        at[2] = g.size();
        g.hd("T", 1, 1).pt("Town", 60, 200);
        at[3] = g.size();
        g.hd("S", 1, 1).sym("Hill", 220, 200);
        at[4] = g.size();
        // Layers take the path without its extension.
        String gis = path("v.gis", g.b()).replace(".gis", "");

        MapView v = view(300, 300, 1);
        CompositeLayer p = new CompositeLayer(), l = new CompositeLayer();
        p.filePrefix = l.filePrefix = gis;
        p.dataOffset = at[0];
        p.dataLength = at[1] - at[0];
        p.style = poly;
        l.dataOffset = at[1];
        l.dataLength = at[2] - at[1];
        l.style = line;
        LayerGroup t = new LayerGroup();
        t.filePrefix = gis;
        t.dataOffset = at[2];
        t.dataLength = at[3] - at[2];
        t.style = pts;
        SymbolFeature s = new SymbolFeature();
        s.filePrefix = gis;
        s.dataOffset = at[3];
        s.dataLength = at[4] - at[3];
        s.style = syms;
        for (MapFeature f : new MapFeature[]{p, l, t, s}) v.addElement(f);
        Bitmap b = draw(v);

        checkVectors(b, BLUE);
        // Elements are filled from the file during the draw. The polygon block yields one
        // PolylineFeature that carries the name.
        assertEquals("Lake", ((PolylineFeature) p.elements.get(0)).name);
        // (160, 50) lies on the road from (150, 50) to (290, 50).
        assertEquals(BLUE, b.getPixel(160, 50));
        // The middle of 150..290 is x = 220.
        assertTrue(n(b, BLACK, 220, 45, 15) > 10); // "Road" at the middle of the line
        assertEquals(MAGENTA, b.getPixel(60, 200)); // icon
        assertTrue(n(b, BLACK, 90, 190, 15) > 10); // "Town" right of it
        assertTrue(n(b, YELLOW, 220, 190, 20) > 20); // "Hill" on its background
        assertTrue(n(b, BLACK, 220, 190, 20) > 10);
        // A second draw must not read the block again. The element count stays at 1.
        draw(v); // loaded once
        assertEquals(1, p.elements.size());
    }

    @Test
    public void emptyOrBrokenInputIsSkippedAndResizeRedraws() {
        // Each layer here carries unusable content: bytes that do not decode as an image, a
        // polyline with no points, and a point style with no icon. The test passes only if drawing
        // still produces the label and the view can be resized.
        MapView v = view(200, 200, 1);
        v.addElement(new ImageLayer(new ByteArrayInputStream(new byte[]{1, 2, 3}))); // not an image
        CompositeLayer c = new CompositeLayer();
        // Marked loaded with no file prefix or offsets set. The layer's content is only what is
        // added by hand below.
        c.loaded = true;
        c.style = poly;
        c.addElement(new PolylineFeature()); // no points
        LayerGroup g = new LayerGroup();
        g.loaded = true;
        g.style = GSON.fromJson("{'name':'pt','rules':[{}],'scaleLimit':{'enabled':true,'textSize':30,'textColor':" + BLACK + "}}", MapLayer.class); // no icon
        PointLabel town = new PointLabel();
        town.name = "Town";
        town.setLongitude(60);
        town.setLatitude(100);
        g.addChild(town);
        for (MapFeature f : new MapFeature[]{c, g}) v.addElement(f);
        // The point is at (60, 100). The box centred on (90, 90) covers text drawn to the right of
        // it and above its baseline.
        assertTrue(n(draw(v), BLACK, 90, 90, 12) > 10); // the label starts at the point

        size(v, 300);
        // After resizing, a draw returns a buffer matching the new 300-pixel width.
        assertEquals(300, draw(v).getWidth());
    }

    @Test
    public void levelModePicksLevelByScaleAndLoadsVisibleGrids() throws Exception {
        // grid level: 2x2 grids over 400x400, rows counted from the bottom edge; each grid holds a
        // polygon (type 2), a point (type 1) and a labelled item (type 5)
        W idx = new W(), gis = new W(), idx2 = new W();
        // Index layout: a name count, then each name (writeUTF) with its type byte. Then for each
        // grid: an id, its bounds, an item count of 3, and three (offset, length) pairs into the
        // .gis data.
        idx.i(3);
        String[] names = {"area", "pts", "syms"};
        for (int k = 0; k < 3; k++) { idx.writeUTF(names[k]); idx.writeByte(new int[]{2, 1, 5}[k]); }
        for (int k = 0; k < 4; k++) {
            // For example, k = 0 gives cx 0, cy 200, covering map (0..200, 200..400). k = 3 gives
            // cx 200, cy 0.
            float cx = k % 2 * 200, cy = (1 - k / 2) * 200;
            int[] at = {gis.size(), 0, 0, 0};
            // Each item starts with an int 1. The offsets are taken after each item, so each
            // length includes that leading int.
            at[1] = gis.i(1).sq(null, cx + 20, cy + 20, 160).size();
            at[2] = gis.i(1).pt(null, cx + 50, cy + 150).size();
            at[3] = gis.i(1).sym("H", cx + 140, cy + 60).size();
            // The index2 entry is written before the grid's record, so it holds where that record
            // starts in the index.
            idx2.i(idx.size());
            idx.i(k + 1).f(cx, cy, cx + 200, cy + 200).i(3);
            for (int j = 0; j < 3; j++) idx.i(at[j], at[j + 1] - at[j]);
        }
        String grid = path("grid.gis", gis.b()).replace(".gis", "");
        path("grid.index", idx.b());
        path("grid.index2", idx2.b());
        Section sec = new Section();
        sec.kind = 1;
        sec.name = grid;
        sec.rows = sec.columns = 2;
        // The label kinds 2, 1 and 5 match the type bytes written for the names.
        sec.items.add(label(2, poly, "area", null));
        sec.items.add(label(1, pts, "pts", null));
        sec.items.add(label(5, syms, "syms", null));

        // feature level: polygon block "P" of a .gis file, and "Q" drawing it again as a line
        W g = new W();
        g.hd("P", 1, 1).sq("Lake", 20, 20, 100);
        Group grp = new Group();
        grp.name = path("g.gis", g.b()).replace(".gis", "");
        Feature f = new Feature();
        f.name = "P";
        // The feature spans the whole g.gis file from offset 0.
        f.dataLength = g.size();
        grp.features = java.util.Arrays.asList(f);
        grp.priority = 0.75f;
        grp.items.add(label(2, poly, "P", null));
        // Q, tagged with P, draws P's polygon data again as an 8-wide magenta line.
        grp.items.add(label(4, style("line", MAGENTA, 0, 8, ""), "Q", "P"));

        MapView v = view(200, 400, 1);
        var m = v.getMap();
        m.levels.add(sec);
        m.levels.add(grp);
        m.paused = m.ready = true;
        // At scale 1 the feature level is drawn. The Lake's edge pixels read magenta, because Q's
        // line lies over the blue outline.
        checkVectors(draw(v), MAGENTA);

        // At scale 0.5 the grid level is drawn. Each grid's square (cx+20..cx+180) maps to pixels
        // ox+10..ox+90.
        v.setMapScale(0.5f);
        Bitmap b = draw(v);
        for (int k = 0; k < 4; k++) {
            int ox = k % 2 * 100, oy = (1 - k / 2) * 100;
            // The fill check uses a 3x3 box, so 9 pixels. The point (cx+50, cy+150) maps to
            // (ox+25, oy+75), and the labelled item (cx+140, cy+60) maps to (ox+70, oy+30).
            assertEquals(9, n(b, GREEN, ox + 15, oy + 50, 1));
            assertEquals(BLUE, b.getPixel(ox + 10, oy + 50));
            assertEquals(MAGENTA, b.getPixel(ox + 25, oy + 75));
            assertTrue(n(b, YELLOW, ox + 70, oy + 30, 15) > 20);
        }
    }

    static LabelInfo label(int kind, MapLayer style, String text, String tag) {
        LabelInfo l = new LabelInfo();
        l.kind = (byte) kind;
        l.style = style;
        l.text = text;
        l.tag = tag;
        return l;
    }

    @Test
    public void gisTileLayerDrawsTilesInView() throws Exception {
        W idx = new W(), gis = new W();
        for (int k = 0; k < 4; k++) {
            // Tile k is at row k / 2 and column k % 2. Its record starts with those two ints, then
            // its bounds and a block count of 2. idx keeps each record's offset and length.
            int r = k / 2, c = k % 2, o = gis.size();
            gis.i(r, c).f(c * 200, r * 200, c * 200 + 200, r * 200 + 200).i(2);
            gis.hd("area", 2, 1).sq(null, c * 200 + 20, r * 200 + 20, 160);
            gis.hd("pts", 1, 1).pt("T" + k, c * 200 + 50, r * 200 + 150);
            idx.i(o, gis.size() - o);
        }
        String prefix = path("t.gis", gis.b()).replace(".gis", "");
        path("t.index", idx.b());
        MapView v = view(200, 400, 0.5f);
        Bounds extent = new Bounds(0, 0, 400, 400);
        // below the first level's scale, the first level is drawn
        v.addElement(new GisTileLayer(v.getContext(), extent, new String[]{prefix, prefix + "-coarse"}, new int[]{2, 2}, new int[]{2, 2},
                new float[]{1, 2}, new String[]{"area", "pts"}, new MapLayer[]{poly, pts}));
        // The view is 200 pixels over a 400-unit extent at scale 0.5. Each 200-unit tile fills a
        // 100-pixel quadrant, and unlike the grid test, row r is drawn at pixel y r·100.
        Bitmap b = draw(v);
        // (100, 50) sits on map x = 200, the edge shared by two tiles.
        assertEquals(WHITE, b.getPixel(100, 50)); // no tile outlines
        for (int k = 0; k < 4; k++) {
            int ox = k % 2 * 100, oy = k / 2 * 100;
            assertEquals(9, n(b, GREEN, ox + 15, oy + 50, 1));
            assertEquals(MAGENTA, b.getPixel(ox + 25, oy + 75));
            assertTrue(n(b, BLACK, ox + 50, oy + 70, 15) > 10);
        }
    }

    /**
     * The colour for tile (row, col) is at index row * 2 + col.
     */
    static final int[] TILE = {RED, GREEN, BLUE, YELLOW};

    @Test
    public void rasterTileLayersDrawTheirTiles() throws Exception {
        // 2x2 tiles of 256 map units, drawn at scale 0.5: tile (row, col) fills quadrant (row, col)
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tiles/", x -> {
            // Strips everything up to the last slash and the .png suffix, then splits on "_". For
            // example, ".../tiles/1_0.png" gives row 1, column 0, and serves TILE[2], BLUE.
            String[] rc = x.getRequestURI().getPath().replaceAll(".*/|\\.png", "").split("_");
            byte[] body = png(TILE[Integer.parseInt(rc[0]) * 2 + Integer.parseInt(rc[1])], 256);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "tiles.db"), null);
        db.execSQL("create table tiles(zoom_level int, tile_column int, tile_row int, tile_data blob)");
        for (int k = 0; k < 4; k++) {
            // Each SQLite row is zoom 0, column k % 2, row k / 2. The file copies go under
            // raster/0/0_0/ named row_col.png.
            db.execSQL("insert into tiles values(0,?,?,?)", new Object[]{k % 2, k / 2, png(TILE[k], 256)});
            path("raster/0/0_0/" + k / 2 + "_" + k % 2 + ".png", png(TILE[k], 256));
        }
        Bounds extent = new Bounds(0, 0, 512, 512);
        TileLayer http = new TileLayer(RuntimeEnvironment.getApplication(), extent,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/tiles/", false, null, "t");
        http.suffix = ".png";
        http.scales = new double[]{1};
        SqliteTileLayer sql = new SqliteTileLayer(RuntimeEnvironment.getApplication(), db, extent);
        sql.scales = new double[]{1};
        BitmapTileLayer files = new BitmapTileLayer(RuntimeEnvironment.getApplication(), extent, dir + "/raster/", false, 1, "b", false, null);
        files.extension = ".png";
        files.resolutions = new double[]{1};
        try {
            for (MapFeature layer : new MapFeature[]{http, sql, files}) {
                // A 256-pixel view over 512 units at scale 0.5 makes each 256-unit tile a
                // 128-pixel quadrant, so the sampled centres are at 64 and 192.
                MapView v = view(256, 512, 0.5f);
                v.addElement(layer);
                Bitmap b = draw(v);
                // The assert message names the layer class, so a failure shows which of the three
                // source kinds broke.
                for (int k = 0; k < 4; k++) assertEquals(layer.getClass().getSimpleName(), TILE[k], b.getPixel(k % 2 * 128 + 64, k / 2 * 128 + 64));
            }
            // a tile server that takes the connection and never answers: the tile stays blank
            try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // The socket is bound but never accepted. Connections sit in its backlog and get
                // no reply.
                TileLayer slow = new TileLayer(RuntimeEnvironment.getApplication(), new Bounds(0, 0, 256, 256), "http://127.0.0.1:" + stalled.getLocalPort() + "/", false, null, "s");
                slow.suffix = ".png";
                slow.scales = new double[]{1};
                MapView v = view(100, 256, 1);
                v.addElement(slow);
                // Drawing runs on a daemon thread, so a hang fails the get() after 20 seconds
                // instead of blocking the test run, and the thread cannot keep the JVM alive.
                FutureTask<Bitmap> drawn = new FutureTask<>(() -> draw(v));
                Thread drawer = new Thread(drawn);
                drawer.setDaemon(true);
                drawer.start();
                assertEquals(WHITE, drawn.get(20, TimeUnit.SECONDS).getPixel(50, 50));
            }
        } finally {
            // The HTTP server and the database are released even when an assertion fails.
            server.stop(0);
            db.close();
        }
    }
}
