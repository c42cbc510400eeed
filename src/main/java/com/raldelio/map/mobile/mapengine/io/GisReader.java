/*
 * Reads a tiled map dataset stored as three files sharing a path prefix. The .index file holds an
 * attribute table and per-grid feature directories, .index2 holds one int offset per grid into
 * .index, and .gis holds the encoded feature records. loadIndex reads the attribute table,
 * loadGrid uses .index2 to locate a grid's directory and pairs each entry with the attribute at
 * the same position, and loadLayer memory-maps the .gis slice each entry names and decodes it by
 * type. The other loaders decode the same record layouts into layer objects after a name header.
 * Every method catches its own exceptions instead of throwing.
 */
package com.raldelio.map.mobile.mapengine.io;

import android.content.Context;
import android.util.Log;

import com.raldelio.map.mobile.mapengine.Bounds;
import com.raldelio.map.mobile.mapengine.CompositeLayer;
import com.raldelio.map.mobile.mapengine.LayerGroup;
import com.raldelio.map.mobile.mapengine.MapFeature;
import com.raldelio.map.mobile.mapengine.PointLabel;
import com.raldelio.map.mobile.mapengine.PolygonItem;
import com.raldelio.map.mobile.mapengine.PolylineFeature;
import com.raldelio.map.mobile.mapengine.SymbolFeature;
import com.raldelio.map.mobile.mapengine.model.Attribute;
import com.raldelio.map.mobile.mapengine.model.Feature;
import com.raldelio.map.mobile.mapengine.model.Grid;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.util.ArrayList;
import java.util.List;

public class GisReader {
    private static final String INDEX_EXTENSION = ".index";
    private static final String INDEX2_EXTENSION = ".index2";
    private static final String DATA_EXTENSION = ".gis";

    /**
     * The format is an int count followed by that many modified-UTF-8 names, each with a type
     * byte; on any failure, such as a missing file, the attributes read so far are returned,
     * possibly none.
     */
    public static List<Attribute> loadIndex(String path) {
        List<Attribute> attrs = new ArrayList<Attribute>();
        File f = new File(path + INDEX_EXTENSION);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(f)))) {
            int len = in.readInt();
            for (int i = 0; i < len; i++) {
                Attribute a = new Attribute();
                a.name = in.readUTF();
                a.type = in.readByte();
                attrs.add(a);
            }
        } catch (Exception e) {
        }
        return attrs;
    }

    /**
     * Returns null if either file cannot be read or attrs has fewer entries than the grid's
     * directory, since the resulting exception is caught.
     */
    public static Grid loadGrid(int index, String path, List<Attribute> attrs) {
        Grid grid = null;
        long start = System.currentTimeMillis();
        File f2 = new File(path + INDEX2_EXTENSION);
        File f = new File(path + INDEX_EXTENSION);
        try (DataInputStream in2 = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(f2)));
             DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(f)))) {
            // Grid indexes are 1-based: grid 1's offset is the int at byte 0, and grid 3's is at
            // byte 8.
            in2.skip((index - 1) * 4);
            int offset = in2.readInt();

            // The offset is an absolute position in .index because this stream was just opened.
            in.skip(offset);
            grid = new Grid();
            // Record layout: int grid index, four floats passed in order to Bounds, int entry
            // count, then an int offset and an int length per entry into the .gis file.
            grid.index = in.readInt();
            grid.bounds = new Bounds(in.readFloat(), in.readFloat(), in.readFloat(),
                    in.readFloat());
            int len = in.readInt();
            for (int i = 0; i < len; i++) {
                Feature feature = new Feature();
                // Entries match attributes by position, so the i-th feature of every grid takes
                // the i-th attribute's name and type.
                feature.name = attrs.get(i).name;
                feature.type = attrs.get(i).type;
                feature.dataOffset = in.readInt();
                feature.dataLength = in.readInt();
                grid.features.add(feature);
            }
            long end = System.currentTimeMillis();
            Log.v("mapengine", "load grid index:" + index + ",time:"
                    + (end - start));
        } catch (Exception e) {
            e.printStackTrace();
            grid = null;
        }
        return grid;
    }

    /**
     * Decodes the slice of prefix.gis named by dataOffset and dataLength: a short-length UTF-8
     * name, an ignored flag byte, an int count, then per item an int type, a name flag with an
     * optional short-length name, and longitude and latitude floats. Each item becomes a
     * PolygonItem whose priority is its type. Failures leave symbol partly filled.
     */
    public static void loadLabels(SymbolFeature symbol) {
        File f = new File(symbol.filePrefix + DATA_EXTENSION);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            FileChannel channel = raf.getChannel();
            // Mapped buffers read big-endian by default, the same byte order DataInputStream uses
            // for the index files.
            MappedByteBuffer in = channel.map(MapMode.READ_ONLY, symbol.dataOffset,
                    symbol.dataLength);

            short strLen = in.getShort();
            byte[] str = new byte[strLen];
            in.get(str, 0, strLen);
            symbol.name = new String(str, "utf-8");
            in.get();// has children

            int size = in.getInt();
            for (int i = 0; i < size; i++) {
                int txType = in.getInt();

                byte hasName = in.get();
                // An item without a name keeps the empty string rather than null.
                String txName = "";
                if (hasName != 0) {
                    short nameLen = in.getShort();
                    byte[] name = new byte[nameLen];
                    in.get(name, 0, nameLen);
                    txName = new String(name, "utf-8");
                }

                float longitude = in.getFloat();
                float latitude = in.getFloat();

                PolygonItem item = new PolygonItem(txName, longitude, latitude);
                item.priority = txType;
                symbol.addChild(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same header as loadLabels, but each item carries an int priority, an optional name,
     * longitude, latitude, then an anchor byte and a layout byte, read in that order into a
     * PointLabel.
     */
    public static void loadPoints(LayerGroup group) {
        File f = new File(group.filePrefix + DATA_EXTENSION);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            FileChannel channel = raf.getChannel();
            MappedByteBuffer in = channel.map(MapMode.READ_ONLY, group.dataOffset,
                    group.dataLength);

            short strLen = in.getShort();
            byte[] str = new byte[strLen];
            in.get(str, 0, strLen);
            group.name = new String(str, "utf-8");
            in.get();// has children

            int size = in.getInt();
            for (int i = 0; i < size; i++) {
                PointLabel item = new PointLabel();
                item.priority = in.getInt();

                byte hasName = in.get();
                if (hasName != 0) {
                    short nameLen = in.getShort();
                    byte[] name = new byte[nameLen];
                    in.get(name, 0, nameLen);
                    item.name = new String(name, "utf-8");
                }

                float longitude = in.getFloat();
                float latitude = in.getFloat();

                item.setLongitude(longitude);
                item.setLatitude(latitude);
                item.setAnchor(in.get());
                item.setLayout(in.get());
                group.addChild(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same header, but each item is a PolylineFeature with an int priority, an optional
     * name and an int ring count; each ring is an int point count followed by longitude and
     * latitude float pairs. group must be a CompositeLayer, otherwise the cast fails inside the
     * loop and the error is caught.
     */
    public static void loadPolygons(String name, int start, int length, MapFeature group) {
        File f = new File(name + DATA_EXTENSION);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            FileChannel channel = raf.getChannel();
            // The third argument of map is a size, not an end position.
            MappedByteBuffer in = channel.map(MapMode.READ_ONLY, start, length);

            short strLen = in.getShort();
            byte[] str = new byte[strLen];
            in.get(str, 0, strLen);
            group.name = new String(str, "utf-8");

            in.get();// has children

            int size = in.getInt();
            for (int i = 0; i < size; i++) {
                PolylineFeature item = new PolylineFeature();
                item.priority = in.getInt();
                byte hasName = in.get();
                if (hasName != 0) {
                    short nameLen = in.getShort();
                    byte[] nameBytes = new byte[nameLen];
                    in.get(nameBytes, 0, nameLen);
                    item.name = new String(nameBytes, "utf-8");
                }
                int ringLen = in.getInt();
                // k counts points across all rings, so ringStarts holds each ring's first index in
                // the flat point list, e.g. rings of 4 and 3 points give ringStarts [0, 4] over 7
                // points.
                int k = 0;
                for (int j = 0; j < ringLen; j++) {
                    int polyLen = in.getInt();
                    item.ringStarts.add(k);
                    for (int l = 0; l < polyLen; l++) {
                        float longitude = in.getFloat();
                        float latitude = in.getFloat();
                        item.addPoint(longitude, latitude);
                        k++;
                    }
                }
                // Bounds are computed only after every ring is added, so they cover the whole
                // multi-ring shape.
                item.setBounds(item.computeBounds());
                ((CompositeLayer) group).addElement(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other loaders, the slice has no name header and begins with the item count.
     * feature.type fixes one layout for every record: 1 reads point labels, 2 or 3 reads polylines
     * with rings, and 5 reads named PolygonItems.
     */
    public static void loadLayer(String name, Feature feature, MapFeature layer, Context ctx) {
        File f = new File(name + DATA_EXTENSION);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            FileChannel channel = raf.getChannel();
            MappedByteBuffer in = channel.map(MapMode.READ_ONLY, feature.dataOffset,
                    feature.dataLength);

            int size = in.getInt();
            // For any other type the loop reads nothing and adds nothing, so the count is consumed
            // without effect.
            for (int i = 0; i < size; i++) {
                if (feature.type == 1) {
                    PointLabel item = new PointLabel();
                    item.priority = in.getInt();

                    byte hasName = in.get();
                    if (hasName != 0) {
                        short strLen = in.getShort();
                        byte[] str = new byte[strLen];
                        in.get(str, 0, strLen);
                        item.name = new String(str, "utf-8");
                    }

                    float longitude = in.getFloat();
                    float latitude = in.getFloat();

                    item.setLongitude(longitude);
                    item.setLatitude(latitude);
                    item.setAnchor(in.get());
                    item.setLayout(in.get());
                    feature.points.add(item);
                } else if (feature.type == 2 || feature.type == 3) {
                    PolylineFeature item = new PolylineFeature();
                    item.priority = in.getInt();

                    byte hasName = in.get();
                    if (hasName != 0) {
                        short strLen = in.getShort();
                        byte[] str = new byte[strLen];
                        in.get(str, 0, strLen);
                        item.name = new String(str, "utf-8");
                    }

                    int ringLen = in.getInt();
                    int k = 0;
                    for (int j = 0; j < ringLen; j++) {
                        int polyLen = in.getInt();
                        item.ringStarts.add(k);
                        for (int l = 0; l < polyLen; l++) {
                            float longitude = in.getFloat();
                            float latitude = in.getFloat();
                            item.addPoint(longitude, latitude);
                            k++;
                        }
                    }
                    item.setBounds(item.computeBounds());
                    feature.points.add(item);
                } else if (feature.type == 5) {
                    int txType = in.getInt();

                    byte hasName = in.get();
                    // As in loadLabels, an unnamed record keeps an empty-string name.
                    String txName = "";
                    if (hasName != 0) {
                        short nameLen = in.getShort();
                        byte[] nameBytes = new byte[nameLen];
                        in.get(nameBytes, 0, nameLen);
                        txName = new String(nameBytes, "utf-8");
                    }

                    float longitude = in.getFloat();
                    float latitude = in.getFloat();

                    PolygonItem item = new PolygonItem(txName, longitude, latitude);
                    item.priority = txType;
                    feature.points.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
