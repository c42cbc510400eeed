/*
 * Stand-in for Vuforia 5.x's com.vuforia.DataSet. load() reads the target names (the name attributes
 * inside <Tracking>) from the QCARConfig.xml it is given; the .dat with the target features is not read.
 */
package com.vuforia;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataSet {
    public static final class STORAGE_TYPE {
        public static final int STORAGE_ABSOLUTE = 2;
    }

    private final ObjectTracker tracker;
    final List<String> names = new ArrayList<>();

    DataSet(ObjectTracker tracker) {
        this.tracker = tracker;
    }

    /** Only absolute paths are supported here; false when the file is missing or not a data set. */
    public boolean load(String path, int storageType) {
        File file = new File(path);
        if (storageType != STORAGE_TYPE.STORAGE_ABSOLUTE || !file.isFile()) {
            return false;
        }
        try {
            NodeList tracking = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("Tracking");
            List<String> found = new ArrayList<>();
            for (int i = 0; i < tracking.getLength(); i++) {
                NodeList targets = tracking.item(i).getChildNodes();
                for (int j = 0; j < targets.getLength(); j++) {
                    Node target = targets.item(j);
                    if (target instanceof Element && ((Element) target).hasAttribute("name")) {
                        found.add(((Element) target).getAttribute("name"));
                    }
                }
            }
            names.clear();
            names.addAll(found);
            return !found.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isActive() {
        return tracker.getActiveDataSet() == this;
    }
}
